/*
 * Checks a remote JSON manifest for a newer app build, downloads the matching APK into an
 * "updates" directory, and checks it before it is offered for install. backgroundCheckAndStage
 * drives the flow: checkManifestBlocking throttles and fetches the manifest, publish records the
 * result in PrefsManager, and downloadAndValidate writes a ".part" file, runs
 * validateDownloadedApk on it and renames it into place. Two AtomicBoolean flags keep manifest
 * checks and downloads to one at a time. reconcileInstalled removes leftover partial files, stale
 * pending records and staged files that fail package checks. Progress is written to
 * PrefsManager.updateState and to VpnLogger marker lines.
 */
package com.soltanex

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object UpdateCoordinator {
    const val CANONICAL_ORIGIN = "https://origin.example"
    const val SELECTEL_ROUTE = "selectel"
    const val MANIFEST_PATH = "/version.json"
    const val SELECTEL_MANIFEST_PATH = "/api/apk/version"
    /**
     * 15 minutes, or 900,000 ms, is the default minimum gap between two non-forced manifest
     * checks.
     */
    const val FOREGROUND_THROTTLE_MS = 15 * 60_000L
    /**
     * 6 hours, or 21,600,000 ms, is the cadence backgroundCheckAndStage passes to
     * checkManifestBlocking.
     */
    const val BACKGROUND_INTERVAL_MS = 6 * 60 * 60_000L
    /**
     * 24 hours is the minimum gap between reminder notifications for a file that is already
     * staged.
     */
    const val REMINDER_INTERVAL_MS = 24 * 60 * 60_000L

    val SERVERS = listOf(CANONICAL_ORIGIN, "https://sub.origin.example", "https://test.mirror.example")
    /**
     * Set while checkManifestBlocking is fetching, so a second caller is skipped rather than run
     * in parallel.
     */
    private val inFlight = AtomicBoolean(false)
    /**
     * Set while downloadAndValidate owns the staging files; reconcileInstalled reads it so it
     * never deletes a ".part" file that is still being written.
     */
    private val downloadInFlight = AtomicBoolean(false)

    /**
     * source is the base URL that relative APK paths are resolved against, while route is the
     * label written to prefs and logs; route defaults to source. raw keeps the unparsed manifest
     * text.
     */
    data class Manifest(
        val version: Int,
        val minVersion: Int,
        val changelog: String,
        val apkUrl: String,
        val apkSize: Long?,
        val apkSha256: String?,
        val publishedAt: String?,
        val source: String,
        val raw: String,
        val route: String = source,
    )

    /**
     * marker is the value written after "outcome=" in result log lines.
     */
    enum class CheckStatus(val marker: String) {
        UPDATE_AVAILABLE("update_available"),
        UP_TO_DATE("up_to_date"),
        SKIPPED("skipped"),
        TRANSPORT_FAILED("transport_failed"),
        HTTP_FAILED("http_failed"),
        PARSE_FAILED("parse_failed"),
        ;

        // True only when a manifest was actually obtained and compared, and it becomes checked=1
        // in the result line.
        val checked: Boolean get() = this == UPDATE_AVAILABLE || this == UP_TO_DATE
        // True for the three failure outcomes and false for update, up-to-date and skipped.
        val failed: Boolean get() = this == TRANSPORT_FAILED || this == HTTP_FAILED || this == PARSE_FAILED
    }

    /**
     * Keeps the most recent HTTP status seen in a response diagnostic callback; 0 means no
     * response was ever reported.
     */
    class EdgeStatus {
        private val code = AtomicInteger(0)

        /**
         * Each call overwrites the stored code, so after several diagnostics only the last one
         * counts; returns true only for 200.
         */
        fun accept(response: ProtectedApiResponse): Boolean {
            code.set(response.code)
            return response.code == 200
        }

        fun observed(): Int = code.get()
    }

    /**
     * A positive code means the server answered, so it is reported as an HTTP failure, for example
     * 503 gives reason=http_503; 0 means nothing came back, which is reported as a transport
     * failure with reason=no_response.
     */
    @JvmStatic
    fun selectelFailureMarker(observedCode: Int, installedVersion: Int = 397): String =
        if (observedCode > 0) {
            resultMarker(CheckStatus.HTTP_FAILED, SELECTEL_ROUTE, installedVersion = installedVersion, reason = "http_$observedCode")
        } else {
            resultMarker(CheckStatus.TRANSPORT_FAILED, SELECTEL_ROUTE, installedVersion = installedVersion, reason = "no_response")
        }

    /**
     * Builds one space-separated key=value line; for example UP_TO_DATE with source "x" and
     * manifest 397 gives "UPDATE_CHECK_RESULT outcome=up_to_date source=x manifest=397
     * installed=397 checked=1 reason=-".
     */
    @JvmStatic
    fun resultMarker(
        status: CheckStatus,
        source: String,
        manifestVersion: Int = 0,
        installedVersion: Int = 397,
        reason: String = "-",
    ): String =
        "UPDATE_CHECK_RESULT outcome=${status.marker} source=$source manifest=$manifestVersion installed=$installedVersion checked=${if (status.checked) 1 else 0} reason=$reason"

    /**
     * Returns null for text that is not a JSON object, for any exception while reading it, and
     * when "version" is missing or not positive.
     */
    @JvmStatic
    fun parseManifest(raw: String, source: String, route: String = source): Manifest? =
        try {
            val json = JSONObject(raw)
            val version = json.optInt("version", 0)
            if (version <= 0) null else {
                // Fields under artifacts.arm64-v8a take priority over the top-level apk_url,
                // apk_size and apk_sha256 fields.
                val arm64 = json.optJSONObject("artifacts")?.optJSONObject("arm64-v8a")
                val apkUrl = (arm64?.optString("url")?.takeIf { it.isNotBlank() }
                    ?: json.optString("apk_url").takeIf { it.isNotBlank() }
                    ?: (source.trimEnd('/') + "/Hermes-$version.apk")).let {
                        if (it.startsWith("http://") || it.startsWith("https://")) it
                        else source.trimEnd('/') + "/" + it.trimStart('/')
                    }
                // Literal "\n" sequences in the changelog become real line breaks, and a size that
                // is missing or not positive becomes null. The hash is lowercased with Locale.US
                // so the result does not depend on the device locale.
                Manifest(
                    version = version,
                    minVersion = json.optInt("min_version", 0),
                    changelog = json.optString("changelog").replace("\\n", "\n"),
                    apkUrl = apkUrl,
                    apkSize = arm64?.optLong("size", -1L)?.takeIf { it > 0 }
                        ?: json.optLong("apk_size", -1L).takeIf { it > 0 },
                    apkSha256 = (arm64?.optString("sha256")?.takeIf { it.isNotBlank() }
                        ?: json.optString("apk_sha256").takeIf { it.isNotBlank() })?.lowercase(Locale.US),
                    publishedAt = json.optString("published_at").takeIf { it.isNotBlank() },
                    source = source,
                    raw = raw,
                    route = route,
                )
            }
        } catch (_: Exception) { null }

    /**
     * Throttling is checked before the in-flight flag is claimed, so throttled calls never hold
     * the flag. For example, with the last check at 1,000,000, now at 1,500,000 and the default
     * cadence, the 500,000 ms gap is below 900,000 and the call returns Skipped("throttled").
     */
    @JvmStatic
    fun checkManifestBlocking(
        context: Context,
        force: Boolean = false,
        cadenceMs: Long = FOREGROUND_THROTTLE_MS,
        nowMs: Long = System.currentTimeMillis(),
    ): CheckResult {
        // Prefs must be initialised before lastUpdateCheckAt is read on the next line.
        PrefsManager.init(context.applicationContext)
        if (!force && nowMs - PrefsManager.lastUpdateCheckAt < cadenceMs) {
            return CheckResult.Skipped("throttled").also { emitResult(it, "none", "throttled") }
        }
        // compareAndSet both tests and claims the flag in one step; a caller that loses returns
        // Skipped("in_flight") without touching the stored timestamp.
        if (!inFlight.compareAndSet(false, true)) {
            return CheckResult.Skipped("in_flight").also { emitResult(it, "none", "in_flight") }
        }
        // The timestamp is written before the network call, so a failed check also delays the next
        // non-forced check for a full cadence.
        PrefsManager.lastUpdateCheckAt = nowMs
        PrefsManager.updateState = "checking"
        // The try/finally releases inFlight even when the fetch or publish throws.
        return try {
            val hermes = fetchHermesManifest(context.packageName)
            if (hermes != null) publish(hermes)
            else {
                PrefsManager.updateState = "check_failed"
                CheckResult.Failed("all_routes_failed").also {
                    emitResult(it, "none", "all_routes_failed")
                }
            }
        } finally { inFlight.set(false) }
    }

    /**
     * The manifest version in the log line is 0 for every result except Found.
     */
    private fun emitResult(result: CheckResult, source: String, reason: String) {
        VpnLogger.i(
            resultMarker(
                result.status(),
                source,
                (result as? CheckResult.Found)?.manifest?.version ?: 0,
                reason = reason,
            ),
        )
    }

    /**
     * Writes the manifest version, route label and an "available" or "current" state to prefs,
     * logs the markers, and returns Found.
     */
    private fun publish(manifest: Manifest): CheckResult {
        PrefsManager.lastUpdateManifestVersion = manifest.version
        PrefsManager.updateSource = manifest.route
        PrefsManager.updateState = if (UpdatePolicy.isUpdateAvailable(397, manifest.version)) "available" else "current"
        VpnLogger.i(UpdatePolicy.sourceMarker(manifest.route, manifest.source, manifest.version))
        VpnLogger.i("UPDATE_STATE state=${PrefsManager.updateState} source=${manifest.route} manifest=${manifest.version} installed=397")
        return CheckResult.Found(manifest).also { emitResult(it, manifest.route, "manifest") }
    }

    /**
     * Requests SELECTEL_MANIFEST_PATH with the device hwid and logs every response diagnostic with
     * the hwid removed from the header values. A null response is logged using the last observed
     * code, and any exception is logged twice and turned into null.
     */
    private fun fetchSelectelManifest(context: Context): Manifest? =
        try {
            val edge = EdgeStatus()
            val hwid = DeviceIdentity.hwid(context.applicationContext)
            val response = TenantApi.client(context.applicationContext).getFromSelectel(SELECTEL_MANIFEST_PATH, hwid) { diagnostic ->
                VpnLogger.i(
                    ApiResponseDiag.line(
                        route = diagnostic.route.label,
                        path = SELECTEL_MANIFEST_PATH,
                        idKind = ApiResponseDiag.IdKind.DEVICE_HWID,
                        status = diagnostic.code,
                        headers = ApiResponseDiag.redactValues(diagnostic.headers, listOf(hwid)),
                        bodyClass = ApiResponseDiag.bodyClass(diagnostic.body),
                        bodyDigest = ApiResponseDiag.bodyDigest(diagnostic.body),
                        trace = "update_check",
                    ),
                )
                // Recording the code here is what lets the null-response branch tell an HTTP
                // refusal apart from no response at all.
                edge.accept(diagnostic)
            }
            if (response == null) {
                VpnLogger.w(selectelFailureMarker(edge.observed()))
                null
            } else {
                // Parsing against CANONICAL_ORIGIN means relative APK paths resolve to that host,
                // while SELECTEL_ROUTE stays the route label.
                parseManifest(response.bodyText(), CANONICAL_ORIGIN, SELECTEL_ROUTE).also {
                    if (it == null) {
                        VpnLogger.w(resultMarker(CheckStatus.PARSE_FAILED, SELECTEL_ROUTE, reason = "manifest_parse"))
                    }
                }
            }
        } catch (e: Exception) {
            VpnLogger.w("UPDATE_STATE state=route_failed source=$SELECTEL_ROUTE reason=${e.javaClass.simpleName}")
            VpnLogger.w(resultMarker(CheckStatus.TRANSPORT_FAILED, SELECTEL_ROUTE, reason = e.javaClass.simpleName))
            null
        }

    /**
     * The two function parameters let a caller replace the logging and the way connections are
     * opened. Non-200 answers return null without a log line, while exceptions, including an
     * oversized body, are logged and also return null.
     */
    internal fun fetchHermesManifest(
        expectedPackage: String,
        logFailure: (String) -> Unit = VpnLogger::w,
        openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    ): Manifest? {
        var connection: HttpURLConnection? = null
        return try {
            val feed = HermesUpdateFeed.MANIFEST_URL
            // Only the known feed locations may be fetched.
            if (feed !in setOf(
                    HermesUpdateFeed.MANIFEST_URL,
                    "${HermesUpdateFeed.BASE_URL}/version-pilot.json",
                )
            ) return null
            connection = openConnection(URL(AndroidProtectedApiTransport.overrideUrl(feed)))
            // With redirects off, a 3xx answer is not followed and fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("User-Agent", "Hermes-Android-Update/397")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // The body is capped at 64 * 1024 = 65,536 bytes.
            val bytes = connection.inputStream.use { it.readBytesLimited(64 * 1024) }
            HermesUpdateFeed.parse(String(bytes, Charsets.UTF_8), expectedPackage)
        } catch (error: Exception) {
            logFailure("UPDATE_STATE state=route_failed source=hermes-test reason=${error.javaClass.simpleName}")
            null
        } finally {
            // Runs on every exit, including the early returns inside the try.
            connection?.disconnect()
        }
    }

    /**
     * Checks the size before each chunk is appended, so a body of exactly maxBytes is accepted.
     * For example, 65,000 buffered bytes plus a 1,000-byte read gives 66,000, which is over
     * 65,536, so it throws before writing.
     */
    private fun InputStream.readBytesLimited(maxBytes: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        val scratch = ByteArray(8 * 1024)
        while (true) {
            val read = read(scratch)
            if (read < 0) break
            if (buffer.size() + read > maxBytes) throw IOException("manifest_too_large")
            buffer.write(scratch, 0, read)
        }
        return buffer.toByteArray()
    }

    /**
     * A staged file is reused only if it passes the full check against this manifest's size, hash,
     * version and signer. A stale file is logged but left on disk, and the caller's next download
     * replaces it.
     */
    @JvmStatic
    fun reuseStagedIfValid(context: Context, target: File, manifest: Manifest): File? {
        if (!target.isFile) return null
        val validation = validateDownloadedApk(context, target, manifest)
        if (!validation.ok) {
            VpnLogger.i("UPDATE_STAGED_STALE version=${manifest.version} reason=${validation.reason} archive=${validation.version}")
            return null
        }
        PrefsManager.updateState = "ready"
        VpnLogger.i("UPDATE_STAGED_REUSED version=${manifest.version} bytes=${target.length()}")
        return target
    }

    @JvmStatic
    fun downloadAndValidate(context: Context, manifest: Manifest): File? {
        // Only devices that report a 64-bit ABI continue; others get the "unsupported_abi" state
        // and no download.
        if (Build.SUPPORTED_64_BIT_ABIS.isEmpty()) {
            PrefsManager.updateState = "unsupported_abi"
            VpnLogger.w("UPDATE_STATE state=unsupported_abi abi=${Build.SUPPORTED_ABIS.firstOrNull() ?: "none"}")
            return null
        }
        // Falls back to internal storage when external app storage is unavailable; mkdirs is
        // harmless if the directory already exists.
        val directory = File(context.getExternalFilesDir(null) ?: context.filesDir, "updates").apply { mkdirs() }
        val partial = File(directory, "vpnr_update.apk.part")
        val target = File(directory, "vpnr_update.apk")
        // A concurrent caller returns null here before any file is read, written or deleted.
        if (!downloadInFlight.compareAndSet(false, true)) {
            VpnLogger.i("UPDATE_STATE state=download_skipped reason=in_flight")
            return null
        }
        var connection: HttpURLConnection? = null
        return try {
            // The reuse check runs inside the try, so its early return still passes through the
            // finally that releases the flag.
            val reused = reuseStagedIfValid(context, target, manifest)
            if (reused != null) return reused
            PrefsManager.updateState = "downloading"
            // The download needs an https URL that HermesUpdateFeed accepts plus both a declared
            // size and a hash. A failed require throws IllegalArgumentException, which the catch
            // below turns into "download_failed".
            require(
                manifest.apkUrl.startsWith("https://") &&
                    HermesUpdateFeed.isAllowedApkUrl(manifest.apkUrl) &&
                    manifest.apkSize != null &&
                    manifest.apkSha256 != null,
            ) { "untrusted_manifest" }
            val authoritativeUrl = URL(
                AndroidProtectedApiTransport.overrideUrl(manifest.apkUrl),
            )
            connection = (authoritativeUrl.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 30_000
                readTimeout = 60_000
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("User-Agent", "Hermes-Android-Update/397")
            }
            // error throws IllegalStateException, so any non-200 answer, including an unfollowed
            // redirect, ends in the catch block.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${connection.responseCode}")
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Stops as soon as the running count passes the declared size. With
                        // apkSize 2,000,000, a chunk that brings the total to 2,000,500 throws
                        // before it is written.
                        if (total > manifest.apkSize) throw IOException("apk_size_exceeded")
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Validation runs on the ".part" file, so vpnr_update.apk only ever receives a file
            // that has passed every check.
            val validation = validateDownloadedApk(context, partial, manifest)
            if (!validation.ok) {
                partial.delete()
                PrefsManager.updateState = "validation_failed"
                VpnLogger.w("UPDATE_STATE state=validation_failed reason=${validation.reason}")
                return null
            }
            // The old target is removed before the rename; if either step fails, error throws and
            // the catch deletes the partial file.
            if (target.exists() && !target.delete()) error("replace target")
            if (!partial.renameTo(target)) error("atomic publish")
            PrefsManager.updateState = "ready"
            VpnLogger.i("UPDATE_STATE state=ready version=${manifest.version} size=${target.length()}")
            target
        } catch (e: Exception) {
            // runCatching keeps a failed delete from throwing out of the catch block.
            runCatching { partial.delete() }
            PrefsManager.updateState = "download_failed"
            VpnLogger.w("UPDATE_STATE state=download_failed reason=${e.javaClass.simpleName}")
            null
        } finally {
            // The connection is closed and the download flag released on every path, including the
            // early returns for reuse and validation failure.
            connection?.disconnect()
            downloadInFlight.set(false)
        }
    }

    /**
     * Cheap checks come first. A file of 1,000,000 bytes or less fails "size_floor", a length
     * other than the declared size fails "size_mismatch", then the hash is compared without regard
     * to case, and only then is the archive parsed. An error while hashing becomes "sha256_" plus
     * the exception class name.
     */
    @JvmStatic
    fun validateDownloadedApk(context: Context, file: File, manifest: Manifest): Validation {
        if (!file.isFile || file.length() <= 1_000_000L) return Validation(false, "size_floor")
        manifest.apkSize?.let { if (file.length() != it) return Validation(false, "size_mismatch") }
        manifest.apkSha256?.let { expected ->
            val actual = runCatching { sha256(file) }.getOrElse { return Validation(false, "sha256_${it.javaClass.simpleName}") }
            if (!actual.equals(expected, ignoreCase = true)) return Validation(false, "sha256_mismatch")
        }
        return validatePackage(context, file, manifest.version)
    }

    /**
     * Skips the size and hash checks. An expectedVersion of 0 turns off the exact-version match,
     * but the package name, "not_newer" and signer checks still apply.
     */
    @JvmStatic
    fun validateInstallableApk(
        context: Context,
        file: File,
        expectedVersion: Int = 0,
    ): Validation = validatePackage(context, file, expectedVersion)

    private fun validatePackage(context: Context, file: File, expectedVersion: Int): Validation {
        return try {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            // A file the package manager cannot parse returns "archive_parse".
            val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
                ?: return Validation(false, "archive_parse")
            archive.applicationInfo?.sourceDir = file.absolutePath
            archive.applicationInfo?.publicSourceDir = file.absolutePath
            // Checks run in order: package name, then the exact version when one is expected, then
            // newer than 397, then signers. With expected 400 and archive 399 the result is
            // "version_mismatch" carrying 399.
            if (archive.packageName != context.packageName) return Validation(false, "package_name")
            val archiveVersion = packageVersion(archive)
            if (expectedVersion > 0 && archiveVersion != expectedVersion) return Validation(false, "version_mismatch", archiveVersion)
            if (archiveVersion <= 397) return Validation(false, "not_newer", archiveVersion)

            val installed = context.packageManager.getPackageInfo(context.packageName, flags)
            val archiveSigners = signerDigests(archive)
            val installedSigners = signerDigests(installed)
            // Empty sets are rejected, so two archives without readable signers never count as a
            // match.
            if (archiveSigners.isEmpty() || installedSigners.isEmpty() || archiveSigners != installedSigners) {
                return Validation(false, "signer_mismatch", archiveVersion)
            }
            Validation(true, "", archiveVersion)
        } catch (e: Exception) {
            // Any exception becomes a failure whose reason is the exception class name and whose
            // version is 0.
            Validation(false, e.javaClass.simpleName)
        }
    }

    /**
     * On API 28 and later, an APK with several signers is compared by its content signers, and
     * otherwise by the signing certificate history. Each certificate is hashed to hex, and the set
     * makes the comparison ignore order and duplicates.
     */
    private fun signerDigests(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return emptySet()
            if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }.orEmpty()
        return signatures.map { bytesSha256(it.toByteArray()) }.toSet()
    }

    private fun packageVersion(info: PackageInfo): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // toInt keeps only the low 32 bits of longVersionCode.
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, two per digest
     * byte.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) { val read = input.read(buffer); if (read <= 0) break; digest.update(buffer, 0, read) }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun bytesSha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Runs up to three cleanups. A ".part" file is removed unless a download is running. A pending
     * record that UpdatePolicy does not treat as newer than 397 is cleared along with its file and
     * notification, and the method returns. With no pending record, a staged file that fails
     * package checks is deleted.
     */
    @JvmStatic
    fun reconcileInstalled(context: Context) {
        PrefsManager.init(context.applicationContext)
        val installed = 397
        val pendingVersion = PrefsManager.pendingUpdateVersion
        val pendingPath = PrefsManager.pendingUpdateApkPath
        val directory = File(context.getExternalFilesDir(null) ?: context.filesDir, "updates")
        val target = File(directory, "vpnr_update.apk")
        val partial = File(directory, "vpnr_update.apk.part")
        if (partial.isFile && !downloadInFlight.get()) {
            val deleted = partial.delete()
            VpnLogger.i("UPDATE_PENDING_CLEANUP reason=partial pending=$pendingVersion installed=$installed deleted=${if (deleted) 1 else 0}")
        }
        if (pendingVersion > 0 && !UpdatePolicy.isUpdateAvailable(installed, pendingVersion)) {
            val pendingFile = pendingPath.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile }
            val deleted = pendingFile?.delete() ?: false
            PrefsManager.clearPendingUpdate()
            // runCatching keeps a failure to cancel the notification from skipping the cleanup log
            // line.
            runCatching { MyVpnService.cancelUpdateReadyNotification(context.applicationContext) }
            VpnLogger.i("UPDATE_PENDING_CLEANUP reason=installed pending=$pendingVersion installed=$installed deleted=${if (deleted) 1 else 0}")
            return
        }
        if (pendingVersion <= 0 && target.isFile) {
            // Calls validateInstallableApk with no expected version, so only the package name,
            // "newer than 397" and signer rules decide whether the staged file is kept.
            val validation = validateInstallableApk(context, target)
            if (!validation.ok) {
                val deleted = target.delete()
                VpnLogger.i("UPDATE_PENDING_CLEANUP reason=orphan_staged pending=0 installed=$installed archive=${validation.version} deleted=${if (deleted) 1 else 0}")
            }
        }
    }

    /**
     * Does nothing unless both the build flag and the user preference allow automatic updates. An
     * already staged update gets a reminder at most once per REMINDER_INTERVAL_MS, and that
     * reminder does not depend on the new check below.
     */
    @JvmStatic
    fun backgroundCheckAndStage(context: Context) {
        PrefsManager.init(context.applicationContext)
        if (!BuildConfig.ENABLE_AUTO_UPDATE || !PrefsManager.autoUpdateCheck) return
        val now = System.currentTimeMillis()
        val pendingVersion = PrefsManager.pendingUpdateVersion
        val pendingFile = File(PrefsManager.pendingUpdateApkPath)
        if (
            UpdatePolicy.isUpdateAvailable(397, pendingVersion) &&
            pendingFile.isFile &&
            now - PrefsManager.lastUpdateReminderAt >= REMINDER_INTERVAL_MS
        ) {
            val forced = PrefsManager.pendingUpdateForced
            VpnLogger.i(UpdatePolicy.stagedMarker(pendingVersion, forced, "reminder"))
            MyVpnService.postUpdateReadyNotification(
                context.applicationContext,
                pendingVersion,
                PrefsManager.pendingUpdateChangelog,
                pendingFile.absolutePath,
                forced,
            )
            PrefsManager.lastUpdateReminderAt = now
        }
        // Only a Found result continues; Skipped and Failed results end the method here.
        val checked = checkManifestBlocking(context, force = false, cadenceMs = BACKGROUND_INTERVAL_MS, nowMs = now) as? CheckResult.Found ?: return
        val manifest = checked.manifest
        val decision = UpdatePolicy.decide(397, manifest.version, manifest.minVersion)
        VpnLogger.i(UpdatePolicy.marker(manifest.route, 397, manifest.version, manifest.minVersion))
        // When UpdatePolicy reports no update, nothing is downloaded and the pending record is
        // left as it was.
        if (!decision.available) return
        val file = downloadAndValidate(context, manifest) ?: return
        // The previous pending values are read here, before the lines below overwrite them, so
        // stagedForced can compare the old record with the new version.
        val forced = UpdatePolicy.stagedForced(
            decisionForced = decision.forced,
            pendingVersion = PrefsManager.pendingUpdateVersion,
            pendingForced = PrefsManager.pendingUpdateForced,
            stagedVersion = manifest.version,
        )
        PrefsManager.pendingUpdateVersion = manifest.version
        PrefsManager.pendingUpdateChangelog = manifest.changelog
        PrefsManager.pendingUpdateApkPath = file.absolutePath
        PrefsManager.pendingUpdateForced = forced
        // Resetting the reminder time makes the reminder branch wait a full interval after this
        // fresh notification.
        PrefsManager.lastUpdateReminderAt = now
        VpnLogger.i(UpdatePolicy.stagedMarker(manifest.version, forced, manifest.route))
        MyVpnService.postUpdateReadyNotification(
            context.applicationContext,
            manifest.version,
            manifest.changelog,
            file.absolutePath,
            forced,
        )
    }

    /**
     * status turns a result into a log outcome: Found compares its manifest with installedVersion,
     * Skipped maps to SKIPPED, and every Failed maps to TRANSPORT_FAILED.
     */
    sealed class CheckResult {
        data class Found(val manifest: Manifest) : CheckResult()
        data class Failed(val reason: String) : CheckResult()
        data class Skipped(val reason: String) : CheckResult()
        fun status(installedVersion: Int = 397): CheckStatus = when (this) {
            is Found -> if (UpdatePolicy.isUpdateAvailable(installedVersion, manifest.version)) {
                CheckStatus.UPDATE_AVAILABLE
            } else {
                CheckStatus.UP_TO_DATE
            }
            is Skipped -> CheckStatus.SKIPPED
            is Failed -> CheckStatus.TRANSPORT_FAILED
        }
    }

    /**
     * reason is empty on success. version holds the archive's version once the archive has been
     * parsed, and 0 for failures found before that or through an exception.
     */
    data class Validation(val ok: Boolean, val reason: String, val version: Int = 0)
}
