/*
 * Streams a downloaded APK into a PackageInstaller full-install session for this app's own package
 * and commits it. Only the outcome arrives later, as a broadcast to UpdateInstallReceiver that
 * carries the version and APK path as extras. Any exception thrown while the session is open
 * abandons the session and is rethrown to the caller. The receiver reads confirmHook when user
 * confirmation is needed.
 */
package com.soltanex

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException
import kotlin.io.use
import kotlin.jvm.JvmStatic

/** PackageInstaller bridge that writes a downloaded update APK into a session and commits it. */
object UpdateInstaller {
    const val ACTION_INSTALL_STATUS = "com.soltanex.UPDATE_INSTALL_STATUS"
    const val EXTRA_VERSION = "com.soltanex.extra.UPDATE_INSTALL_VERSION"
    const val EXTRA_APK_PATH = "com.soltanex.extra.UPDATE_INSTALL_APK_PATH"
    /**
     * With FLAG_UPDATE_CURRENT, a later commit reuses the PendingIntent for this request code and
     * replaces its extras.
     */
    const val REQUEST_CODE = 7002
    /**
     * Volatile so that a hook set on one thread is seen by the receiver on another; returning true
     * means the hook handles the confirmation intent.
     */
    @Volatile var confirmHook: ((Intent) -> Boolean)? = null

    private const val SESSION_STREAM_NAME = "vpnr_update.apk"

    @Throws(IOException::class)
    @JvmStatic
    fun commit(context: Context, apk: File, version: Int) {
        val app = context.applicationContext
        val installer = app.packageManager.packageInstaller
        // Naming the app's own package limits the session to installing this package; setSize
        // passes the expected byte count.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(app.packageName)
            setSize(apk.length())
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite(SESSION_STREAM_NAME, 0, apk.length()).use { output ->
                        input.copyTo(output, 64 * 1024)
                        // Syncs the written bytes to storage before the stream closes and the
                        // session is committed.
                        session.fsync(output)
                    }
                }
                val intent = Intent(app, UpdateInstallReceiver::class.java).apply {
                    action = ACTION_INSTALL_STATUS
                    putExtra(EXTRA_VERSION, version)
                    putExtra(EXTRA_APK_PATH, apk.absolutePath)
                }
                var flags = PendingIntent.FLAG_UPDATE_CURRENT
                // On Android 12 and later, a PendingIntent must declare its mutability, and the
                // installer needs a mutable one to add its status extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_MUTABLE
                val statusIntent = PendingIntent.getBroadcast(app, REQUEST_CODE, intent, flags).intentSender
                VpnLogger.i("UPDATE_INSTALL_COMMIT version=$version session=$sessionId bytes=${apk.length()}")
                session.commit(statusIntent)
            }
        } catch (failure: Exception) {
            // Wrapped in runCatching so a failed abandon cannot replace the original exception.
            runCatching { installer.abandonSession(sessionId) }
            throw failure
        }
    }
}
