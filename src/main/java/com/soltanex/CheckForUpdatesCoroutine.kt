/*
 * Runs the activity's update check, passing the silent flag through unchanged.
 */
package com.soltanex

internal class CheckForUpdatesCoroutine(
    private val activity: MainActivity,
    private val silent: Boolean
)
{
suspend fun run()
{
activity.runUpdateCheck(silent)
}
}
