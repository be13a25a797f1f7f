/*
 * Resets the pending friend device id to -1 and stops the info button from blinking.
 */
package com.soltanex

internal class FriendPendingClearer(
    private val activity: MainActivity
)
{
suspend fun run()
{
activity.pendingFriendDeviceId = -1
activity.stopInfoButtonBlink()
}
}
