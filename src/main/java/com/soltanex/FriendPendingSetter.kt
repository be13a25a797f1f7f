/*
 * Records which friend device is pending and starts the info button blinking.
 */
package com.soltanex

internal class FriendPendingSetter(
    private val activity: MainActivity,
    private val friendDevId: Int
)
{
suspend fun run()
{
activity.pendingFriendDeviceId = friendDevId
activity.startInfoButtonBlink()
}
}
