package com.soltanex

import android.app.Application
import android.util.Log
import com.vk.id.VKID

/**
 * Application bootstrap
 */
class VpnrApp : HermesApplication() {
    
    override fun onCreate() {
        super.onCreate()
        // Set first so lines from later startup steps reach VpnLogger.
        SubmarineDualDiagnostics.sink = { line -> VpnLogger.i(line) }

        // VK ID SDK initialization — must happen before any VK ID API is used.
        try {
            VKID.init(this)
        } catch (e: Throwable) {
            // Logged, not rethrown, so the app still starts without VK ID.
            Log.e("VpnrApp", "VKID.init failed: ${e.message}")
        }

        // Reconcile the pending update state off the main thread.
        Thread({
            runCatching {
                UpdateCoordinator.reconcileInstalled(this)
            }.onFailure { error ->
                VpnLogger.w(
                    "UPDATE_PENDING_CLEANUP reason=exception class=${error.javaClass.simpleName}"
                )
            }
        }, "vpnr-update-reconcile").apply {
            // Daemon, so it never holds the process open.
            isDaemon = true
            start()
        }

        // Schedule the background update job.
        try {
            UpdateJobService.schedule(this)
        } catch (error: Throwable) {
            VpnLogger.w(
                "UPDATE_STATE state=job_schedule_failed " +
                    "reason=${error.javaClass.simpleName}"
            )
        }
    }
}
