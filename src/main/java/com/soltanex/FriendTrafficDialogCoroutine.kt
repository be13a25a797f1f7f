/*
 * Opens the activity's traffic-exhausted dialog for one device, passing its id, name and total
 * unchanged.
 */
package com.soltanex

internal class FriendTrafficDialogCoroutine(
    private val activity: MainActivity,
    private val devId: Int,
    private val name: String,
    private val total: Float
)
{
suspend fun run()
{
activity.showTrafficExhaustedDialog(devId, name, total)
}
}
