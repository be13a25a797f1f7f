/*
 * Polls on the activity's handler every 100 ms until the VPN service stops or 5 seconds pass, then
 * optionally makes one connect and finishes or backgrounds the activity. A run whose generation no
 * longer matches the activity's current selection generation just closes, so only the newest
 * selection can reconnect.
 */
package com.soltanex

import android.os.SystemClock

class NeonStopWaiter(
    private val generation: Long,
    private val activity: MainActivity,
    private val startedAt: Long,
    private val connectAfter: Boolean
) : Runnable {
    override fun run() {
        if (generation != MainActivity.neonSelectionGeneration) {
            VpnLogger.i("NEON_APPLY_SELECTION: superseded generation=$generation")
            if (activity.neonHeadless) activity.neonFinish() else activity.moveTaskToBack(true)
            return
        }
        // A failure while querying the service counts as stopped and ends the wait.
        val vpnStillRunning = try {
            MyVpnService.isRunning()
        } catch (_: Throwable) {
            false
        }
        // Poll until the service stops or 5 seconds have passed
        if (vpnStillRunning && (SystemClock.uptimeMillis() - startedAt) < 5000L) {
            activity.handler.postDelayed(this, 100L)
            return
        }
        // After the 5-second timeout the service may still be running, and then no connect is
        // made.
        if (connectAfter && !MyVpnService.isRunning() && !activity.isConnecting) {
            VpnLogger.i("NEON_APPLY_SELECTION: teardown complete -> one connect")
            activity.connect()
            activity.handler.postDelayed({
                if (activity.neonHeadless) activity.neonFinish() else activity.moveTaskToBack(true)
            }, 500L)
        } else {
            if (activity.neonHeadless) activity.neonFinish() else activity.moveTaskToBack(true)
        }
    }
}
