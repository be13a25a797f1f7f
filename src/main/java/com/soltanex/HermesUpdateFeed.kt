/*
 * Validates a raw update manifest JSON and turns it into an UpdateCoordinator.Manifest, returning
 * null on any mismatch or parse failure. parse checks the package and channel, the version fields,
 * the APK size bounds, a 64-hex-digit hash and the APK URL. The URL check uses isAllowedApkUrl,
 * which accepts either a bare file name matching APK_NAME or an https URL on the fixed host under
 * BASE_URL_PATH. Bare names are resolved under BASE_URL.
 */
package com.soltanex

import java.net.URI
import java.util.Locale

import org.json.JSONObject

object HermesUpdateFeed {
    const val CHANNEL = "hermes-android-test"
    const val MANIFEST_URL = "https://downloads.example/static/android-test/version.json"
    private const val ROUTE = "hermes-test"
    const val BASE_URL = "https://downloads.example/static/android-test"
    private const val BASE_URL_PATH = "/static/android-test"
    /**
     * 512 MiB, that is 536,870,912 bytes.
     */
    private const val MAX_APK_SIZE = 512L * 1024 * 1024
    private val APK_NAME = Regex("Hermes-[A-Za-z0-9._-]+\\.apk")
    private val SHA256 = Regex("[0-9A-Fa-f]{64}")

    @JvmStatic
    fun parse(raw: String, expectedPackage: String): UpdateCoordinator.Manifest? { return try {
        val json = JSONObject(raw)
        // Non-string values are not coerced and empty strings fail; a missing key makes json.get
        // throw, which the outer catch turns into null.
        fun requiredString(name: String): String =
            json.get(name).let { it as? String }?.takeIf(String::isNotEmpty)
                ?: throw IllegalArgumentException(name)
        fun requiredInteger(name: String): Int {
            val value = json.get(name)
            // Only integral JSON values pass; fractional numbers and numeric strings are rejected.
            if (value !is Int && value !is Long) throw IllegalArgumentException(name)
            return (value as Number).toLong().let {
                // A value such as 3,000,000,000 is rejected rather than truncated to an Int.
                if (it !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) throw IllegalArgumentException(name)
                it.toInt()
            }
        }
        fun requiredLong(name: String): Long {
            val value = json.get(name)
            if (value !is Int && value !is Long) throw IllegalArgumentException(name)
            return (value as Number).toLong()
        }
        if (requiredString("package") != expectedPackage ||
            requiredString("channel") != CHANNEL
        ) return null
        val version = requiredInteger("version")
        val minVersion = requiredInteger("min_version")
        if (version <= 0 || minVersion != 0) return null
        val apkSize = requiredLong("apk_size")
        // The size must exceed 1,000,000 bytes and be at most MAX_APK_SIZE.
        if (apkSize <= 1_000_000 || apkSize > MAX_APK_SIZE) return null
        val apkSha256 = requiredString("apk_sha256")
        if (!SHA256.matches(apkSha256)) return null
        val inputApkUrl = requiredString("apk_url")
        // A full https URL is kept unchanged, while an allowed bare file name is appended to
        // BASE_URL after a slash.
        val apkUrl = when {
            isAllowedApkUrl(inputApkUrl) && inputApkUrl.startsWith("https://") -> inputApkUrl
            isAllowedApkUrl(inputApkUrl) -> "$BASE_URL/$inputApkUrl"
            else -> return null
        }
        // changelog / published_at 允许缺失
        UpdateCoordinator.Manifest(
            version,
            minVersion,
            json.optString("changelog").replace("\\n", "\n"),
            apkUrl,
            apkSize,
            apkSha256.lowercase(Locale.US),
            json.optString("published_at").takeIf { it.isNotBlank() },
            BASE_URL,
            raw,
            ROUTE,
        )
    } catch (_: Exception) {
        null
    } }

    @JvmStatic
    fun isAllowedApkUrl(value: String): Boolean {
        // Percent-encoding is refused outright, so the raw path compared below is exactly the
        // literal text.
        if (value.isEmpty() || '%' in value) return false
        if (APK_NAME.matches(value)) return true
        val uri = try { URI(value) } catch (_: Exception) { return false }
        val path = uri.rawPath ?: return false
        // Only the default or 443 port is accepted, with no user info, query or fragment.
        if (uri.scheme != "https" || uri.host != "downloads.example" ||
            (uri.port != -1 && uri.port != 443) || uri.userInfo != null ||
            uri.query != null || uri.fragment != null ||
            !path.startsWith("$BASE_URL_PATH/")
        ) return false
        // The remainder must be a single file name; a nested path fails because APK_NAME does not
        // allow '/'.
        return APK_NAME.matches(path.removePrefix("$BASE_URL_PATH/"))
    }
}
