/*
 * Exercises the app's update path under Robolectric. Each staging test builds a real APK with
 * aapt, has the server's feed offer it through AppRun.resetServer, then runs either
 * UpdateJobService or UpdateCoordinator.backgroundCheckAndStage and checks the update state that
 * PrefsManager keeps. The success path goes on through UpdateInstaller.commit and a success
 * broadcast to UpdateInstallReceiver, which must clear both the staged file and the pending
 * version. The failure tests corrupt the APK's bytes or give it another package name, then expect
 * "validation_failed" with the matching logged reason. The last test calls UpdateSurfacePolicy and
 * UpdatePolicy as plain functions, with no server or APK.
 */
package com.soltanex

import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A getter, so every use fetches the application of the test that is running rather than
     * holding one instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds with aapt a real APK (> 1 MB) of [pkg] with versionCode [version], and has the stand-in server
     * serve it in its feed. Robolectric cannot read APK signatures, so the signer is declared: the installed
     * app's, and the archive's (the framework's own parse of the APK, plus that signer) at the staging paths.
     */
    private fun serveApk(pkg: String = "com.soltanex", version: Int = 398): File {
        val dir = Files.createTempDirectory("update").toFile()
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="$version"><application/></manifest>""",
        )
        File(dir, "assets").mkdir()
        // The Random is seeded with the version, so the padding is the same on every run. Its
        // 1,100,000 random bytes barely compress, so the APK stays above 1,048,576 bytes.
        File(dir, "assets/pad.bin").writeBytes(Random(version).nextBytes(1_100_000))
        val apk = File(dir, "Hermes-$version.apk")
        // This needs aapt on the PATH and framework-res.apk at this fixed path; inheritIO sends
        // aapt's output to the test console.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-A", "$dir/assets",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
        // A non-zero exit from aapt fails the test here, not later with a missing file.
        assertEquals(0, aapt.waitFor())
        AppRun.resetServer("update.apk=${apk.path}\nupdate.version=$version\n")

        val pm = shadowOf(app.packageManager)
        // The installed app and the archive share one SigningInfo object, so any comparison of
        // their signers finds a match.
        val signer = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        // The framework parses the built APK here; the !! fails the test if the APK cannot be
        // parsed.
        val archive = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = signer }
        // This is the external files dir, or filesDir when that is null, plus "updates". Archive
        // info is registered by path, so these paths must be the ones the app stages to.
        val staging = File(app.getExternalFilesDir(null) ?: app.filesDir, "updates")
        // Both the partial and the final file name get the archive info, so it is found whichever
        // of the two is parsed.
        listOf("vpnr_update.apk.part", "vpnr_update.apk").forEach { pm.setPackageArchiveInfo(File(staging, it).path, archive) }
        return apk
    }

    /**
     * Matches a substring against every message that ShadowLog has captured so far.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }

    @Test
    fun backgroundJobStagesUpdateAndInstallClearsIt() {
        serveApk()
        val job = Robolectric.buildService(UpdateJobService::class.java).create().get()
        // A true return means the job goes on in the background, so the loop below polls every 50
        // ms, for up to 30 s, until the job reports that it finished.
        assertTrue(job.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        val until = System.currentTimeMillis() + 30_000
        while (!shadowOf(job).isJobFinished && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue(shadowOf(job).isJobFinished)

        assertEquals("ready", PrefsManager.updateState)
        assertEquals(398, PrefsManager.pendingUpdateVersion)
        val staged = File(PrefsManager.pendingUpdateApkPath)
        assertTrue(staged.isFile)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.isNotEmpty())

        // This reads the pending version back from prefs, so a staged version of 0 would reach the
        // installer here.
        UpdateInstaller.commit(app, staged, PrefsManager.pendingUpdateVersion)
        // single() also fails if the commit opened more than one session.
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // The session's status intent, as the platform returns it (Robolectric leaves out the status).
        val status = shadowOf(app).broadcastIntents.last { it.action == UpdateInstaller.ACTION_INSTALL_STATUS }
        // A copy of the captured intent with STATUS_SUCCESS added, delivered straight to the
        // receiver.
        UpdateInstallReceiver().onReceive(app, Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals(0, PrefsManager.pendingUpdateVersion)
        assertFalse(staged.exists())
    }

    @Test
    fun downloadNotMatchingItsSha256IsNotStaged() {
        val apk = serveApk()
        // Same size, other bytes than the feed's apk_sha256 describes.
        RandomAccessFile(apk, "rw").use { it.seek(apk.length() / 2); val b = it.read(); it.seek(apk.length() / 2); it.write(b xor 0xFF) }
        UpdateCoordinator.backgroundCheckAndStage(app)
        assertEquals("validation_failed", PrefsManager.updateState)
        assertTrue(logged("reason=sha256_mismatch"))
        assertEquals(0, PrefsManager.pendingUpdateVersion)
    }

    @Test
    fun apkOfAnotherPackageIsNotStaged() {
        // The feed's hash is taken from this very file, so the rejection has to come from the
        // package-name check.
        serveApk(pkg = "com.example.other")
        UpdateCoordinator.backgroundCheckAndStage(app)
        assertEquals("validation_failed", PrefsManager.updateState)
        assertTrue(logged("reason=package_name"))
        assertEquals(0, PrefsManager.pendingUpdateVersion)
    }

    @Test
    fun forcedUpdateCannotBeSnoozedAway() {
        val now = System.currentTimeMillis()
        // Both calls below use the same snooze and the same clock, so the forced flag alone
        // decides the surface: a banner when not forced, a dialog when forced.
        val until = UpdateSurfacePolicy.snoozeUntil(now)
        assertEquals(UpdateSurfacePolicy.Surface.BANNER, UpdateSurfacePolicy.surface(398, false, 398, until, now))
        assertEquals(UpdateSurfacePolicy.Surface.DIALOG, UpdateSurfacePolicy.surface(398, true, 398, until, now))
        // A version once staged as forced stays forced when the same version is staged again.
        assertTrue(UpdatePolicy.stagedForced(decisionForced = false, pendingVersion = 398, pendingForced = true, stagedVersion = 398))
    }
}
