/*
 * Handles the status broadcast that UpdateInstaller.commit asks PackageInstaller to send, and
 * chooses one of three branches. A request for user action opens the system confirmation screen
 * unless UpdateInstaller.confirmHook takes it. Statuses that UpdateInstallPolicy.clearsPending
 * accepts clear the pending update, delete the staged APK and cancel the ready notification. Every
 * other status marks the state install_failed and may snooze that version. Each branch logs an
 * UpdateInstallPolicy marker.
 */
package com.soltanex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File

/** Package-installer result receiver for staged VPNR updates. */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast can arrive in a process where nothing else has run yet, so prefs and logger
        // are initialized before any read or log.
        PrefsManager.ensureInitialized(context)
        VpnLogger.ensureInitialized(context.cacheDir)
        // Int.MIN_VALUE stands for a missing status; it never equals STATUS_PENDING_USER_ACTION,
        // so it falls through to the policy checks.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        // A missing version reads as 0, which the version > 0 check below keeps from being
        // snoozed.
        val version = intent.getIntExtra(UpdateInstaller.EXTRA_VERSION, 0)
        val apkPath = intent.getStringExtra(UpdateInstaller.EXTRA_APK_PATH)
        val installed = 397
        when {
            status == PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                VpnLogger.w(UpdateInstallPolicy.marker(status, version, installed, message))
                // A hook that returns true has handled the confirmation itself; a null hook or a
                // false result leaves it to startActivity below.
                val intercepted = confirm != null && UpdateInstaller.confirmHook?.invoke(confirm) == true
                if (confirm != null && !intercepted) {
                    try {
                        // A receiver context is not an Activity, so the copied intent needs
                        // FLAG_ACTIVITY_NEW_TASK to start.
                        context.startActivity(Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        VpnLogger.w("UPDATE_INSTALL_RESULT status=confirm_launch_failed version=$version " +
                            "installed=$installed message=${e.javaClass.simpleName}")
                    }
                }
            }
            UpdateInstallPolicy.clearsPending(status) -> {
                PrefsManager.clearPendingUpdate()
                // A null path, a failed delete or a thrown exception all give cleaned=false,
                // logged as 0.
                val cleaned = apkPath?.let { runCatching { File(it).delete() }.getOrDefault(false) } ?: false
                // Wrapped so a notification failure cannot skip the log line after it.
                runCatching { MyVpnService.cancelUpdateReadyNotification(context) }
                VpnLogger.w("${UpdateInstallPolicy.marker(status, version, installed, message)} cleaned=${if (cleaned) 1 else 0}")
            }
            else -> {
                PrefsManager.updateState = "install_failed"
                VpnLogger.w(UpdateInstallPolicy.marker(status, version, installed, message))
                // Example: now 1,000 gives a snooze until 86,401,000, and
                // UpdateSurfacePolicy.surface then shows a banner rather than a dialog for that
                // non-forced version.
                if (UpdateInstallPolicy.snoozesAfter(status) && version > 0) {
                    PrefsManager.pendingUpdateSnoozedVersion = version
                    PrefsManager.pendingUpdateSnoozedUntil = UpdateSurfacePolicy.snoozeUntil(System.currentTimeMillis())
                }
            }
        }
    }
}
