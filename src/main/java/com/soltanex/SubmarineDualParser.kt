/*
 * Checks the "dual" object inside a server profile JSON and turns it into a SubmarineDualConfig.
 * parseRequired reads the fields in a fixed order. Each failed check calls reject, which throws
 * ProfileRejected with a code, and only path failures also carry the expected contract and the
 * value received. parse wraps parseRequired and turns any throwable into null. Key-set checks
 * reject unknown fields before values are read, so a new field must be added to the matching
 * allowed set. The boolean and integer helpers demand exact JSON types and never coerce strings or
 * decimals.
 */
package com.soltanex

import org.json.JSONObject
import java.util.Locale

internal object SubmarineDualParser {
    /**
     * The whole name is 1–253 characters. It needs at least one dotted label plus a final label of
     * 2–63 letters, and each label has inner hyphens only: "cdn.example.com" matches, while
     * "localhost", "a-.com" and a trailing dot fail.
     */
    private val hostname = Regex("^(?=.{1,253}$)(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,63}$")
    private val ipv4 = Regex("^(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$")
    /**
     * A single segment with no slash, ending in a dot and 2–5 lowercase letters or digits:
     * "live.ts" and "a.b.mp4" match, "seg.MP4" fails.
     */
    private val streamFileSegment = Regex("^[^/]+\\.[a-z0-9]{2,5}$")
    const val CANONICAL_STREAM_PATH = "/api/v1/stream"
    /**
     * Sent as the expected text of INVALID_PATH rejections.
     */
    const val PATH_CONTRACT = "/api/v1/stream или /api/v1/stream/<файл>.<расш 2-5>"
    /**
     * Every key the dual object may carry; any other key rejects with UNKNOWN_DUAL_FIELD.
     */
    private val dualKeys = setOf(
        "version", "upload", "download", "path", "min_post_interval_ms",
        "uplink_pad", "uplink_pad_bytes", "downlink_resume", "xmux", "downlink_mbb",
        "downlink_mbb_ms", "udp_downlink_pipe", "xudp_downlink_queue", "lan_diag_bypass",
        "tuning_override", "private_route_bypass"
    )
    /**
     * Route objects may hold only these keys, and route also requires both.
     */
    private val routeKeys = setOf("sni", "ip")
    /**
     * Allowed xmux keys; parseXmux requires each present value to be a non-negative integer.
     */
    private val xmuxKeys = setOf("maxConcurrency", "maxConnections", "cMaxReuseTimes", "hMaxRequestTimes", "hMaxReusableSecs", "hKeepAlivePeriod")

    /**
     * Returns null for a missing or invalid dual object and for any other throwable, so callers
     * lose the reject code; parseRequired keeps it.
     */
    @JvmStatic
    fun parse(server: JSONObject): SubmarineDualConfig? = try {
        parseRequired(server)
    } catch (rejected: ProfileRejected) {
        null
    } catch (e: Throwable) {
        null
    }

    internal fun parseRequired(server: JSONObject): SubmarineDualConfig {
        // A missing "dual" key and a non-object value both reject as DUAL_NOT_OBJECT.
        val value = if (server.has("dual")) {
            server.opt("dual") as? JSONObject
                ?: reject(ProfileRejectCode.DUAL_NOT_OBJECT)
        } else {
            return reject(ProfileRejectCode.DUAL_NOT_OBJECT)
        }
        requireAllowedKeys(value, dualKeys, ProfileRejectCode.UNKNOWN_DUAL_FIELD)
        // Version is optional and defaults to 1. A string or decimal version fails strictInteger,
        // and any integer other than 1 also rejects.
        val version = if (value.has("version")) {
            strictInteger(value.opt("version"), ProfileRejectCode.UNSUPPORTED_VERSION)
        } else {
            1
        }
        if (version != 1) reject(ProfileRejectCode.UNSUPPORTED_VERSION)

        val upload = route(value.opt("upload"))
        val download = route(value.opt("download"))
        // Data-class equality compares both sni and ip, after route's trimming and lowercasing.
        // The same ip with a different sni is allowed.
        if (upload == download) reject(ProfileRejectCode.IDENTICAL_ENDPOINTS)

        val path = value.opt("path") as? String
            ?: reject(ProfileRejectCode.INVALID_PATH, PATH_CONTRACT, "<нет строки>")
        if (!isValidStreamPath(path)) {
            reject(ProfileRejectCode.INVALID_PATH, PATH_CONTRACT, path)
        }
        // Required: a missing key gives null to strictInteger and rejects. Any integer but 5
        // rejects too.
        val postInterval = strictInteger(value.opt("min_post_interval_ms"), ProfileRejectCode.INVALID_PACE)
        if (postInterval != 5) reject(ProfileRejectCode.INVALID_PACE)
        // Required; strictBoolean rejects a missing key or a non-boolean with INVALID_FLAG.
        val uplinkPad = strictBoolean(value, "uplink_pad")
        // Optional; defaults to 640 when absent.
        val uplinkPadBytes = if (value.has("uplink_pad_bytes")) {
            strictInteger(value.opt("uplink_pad_bytes"), ProfileRejectCode.INVALID_PACE).also {
                // The inclusive bounds come from the config constants; out-of-range values reuse
                // INVALID_PACE.
                if (it !in SubmarineDualConfig.MIN_UPLINK_PAD_BYTES..SubmarineDualConfig.MAX_UPLINK_PAD_BYTES) reject(ProfileRejectCode.INVALID_PACE)
            }
        } else {
            SubmarineDualConfig.DEFAULT_UPLINK_PAD_BYTES
        }
        val downlinkResume = strictBoolean(value, "downlink_resume")
        val xmux = parseXmux(value)
        // Absent or null means false.
        val downlinkMbb = optionalBoolean(value, "downlink_mbb")
        val downlinkMbbMs = if (value.has("downlink_mbb_ms")) {
            strictInteger(value.opt("downlink_mbb_ms"), ProfileRejectCode.INVALID_PACE).also {
                // Inclusive range: 9500 passes, 9501 and 999 reject.
                if (it !in 1000..9500) reject(ProfileRejectCode.INVALID_PACE)
            }
        } else {
            SubmarineDualConfig.DEFAULT_MBB_MS
        }
        // udp_downlink_pipe and private_route_bypass stay null when undeclared, while the other
        // three collapse to false.
        val datapath = SubmarineDatapathFlags(
            nullableBoolean(value, "udp_downlink_pipe"),
            optionalBoolean(value, "xudp_downlink_queue"),
            optionalBoolean(value, "lan_diag_bypass"),
            optionalBoolean(value, "tuning_override"),
            nullableBoolean(value, "private_route_bypass")
        )

        // Arguments are positional, so this order must follow the constructor, with uplinkPadBytes
        // last.
        return SubmarineDualConfig(version, upload, download, path, postInterval, uplinkPad, downlinkResume, xmux, downlinkMbb, downlinkMbbMs, datapath, uplinkPadBytes)
    }

    /**
     * Absent or null yields null. A present value must be a non-empty object whose values are all
     * non-negative integers, and it comes back as a canonical string: {"maxConcurrency": 4}
     * passes, {} and {"maxConcurrency": -1} reject with INVALID_FLAG.
     */
    private fun parseXmux(value: JSONObject): String? {
        if (!value.has("xmux") || value.isNull("xmux")) return null
        val xmux = value.opt("xmux") as? JSONObject ?: reject(ProfileRejectCode.INVALID_FLAG)
        // An unknown xmux key rejects with UNKNOWN_DUAL_FIELD, not INVALID_FLAG.
        requireAllowedKeys(xmux, xmuxKeys, ProfileRejectCode.UNKNOWN_DUAL_FIELD)
        // A fresh iterator, since requireAllowedKeys used its own.
        val keys = xmux.keys()
        if (!keys.hasNext()) reject(ProfileRejectCode.INVALID_FLAG)
        while (keys.hasNext()) {
            if (strictInteger(xmux.opt(keys.next()), ProfileRejectCode.INVALID_FLAG) < 0) reject(ProfileRejectCode.INVALID_FLAG)
        }
        return CanonicalJson.stringify(xmux)
    }

    /**
     * Missing upload or download reaches here as null and rejects with INVALID_ROUTE.
     */
    private fun route(raw: Any?): SubmarineDualRoute {
        val value = raw as? JSONObject ?: reject(ProfileRejectCode.INVALID_ROUTE)
        requireAllowedKeys(value, routeKeys, ProfileRejectCode.UNKNOWN_ROUTE_FIELD)
        // Lowercasing with Locale.ROOT keeps the default locale from altering letters: "
        // CDN.Example.com " becomes "cdn.example.com".
        val sni = (value.opt("sni") as? String ?: reject(ProfileRejectCode.INVALID_ROUTE)).trim().lowercase(Locale.ROOT)
        val ip = (value.opt("ip") as? String ?: reject(ProfileRejectCode.INVALID_ROUTE)).trim()
        // Validation runs after normalization, so surrounding whitespace in the input still
        // passes.
        if (!hostname.matches(sni) || !ipv4.matches(ip)) reject(ProfileRejectCode.INVALID_ROUTE)
        return SubmarineDualRoute(sni, ip)
    }

    /**
     * Accepts only a JSON false; true, a non-boolean or a missing key rejects with INVALID_FLAG.
     */
    private fun strictFalse(value: JSONObject, key: String): Boolean {
        if (strictBoolean(value, key)) reject(ProfileRejectCode.INVALID_FLAG)
        return false
    }

    /**
     * Only a real JSON boolean passes; "true" or 1 rejects.
     */
    private fun strictBoolean(value: JSONObject, key: String): Boolean =
        value.opt(key) as? Boolean ?: reject(ProfileRejectCode.INVALID_FLAG)

    private fun optionalBoolean(value: JSONObject, key: String): Boolean =
        if (!value.has(key) || value.isNull(key)) false else strictBoolean(value, key)

    // Tri-state: absent/null -> null (not declared).
    private fun nullableBoolean(value: JSONObject, key: String): Boolean? =
        if (!value.has(key) || value.isNull(key)) null else strictBoolean(value, key)

    /**
     * Only Byte, Short, Int or an Int-range Long pass. 3000000000 rejects, as do decimals,
     * strings, null and other number types.
     */
    private fun strictInteger(raw: Any?, code: ProfileRejectCode): Int {
        val result = when (raw) {
            is Byte -> raw.toInt()
            is Short -> raw.toInt()
            is Int -> raw
            is Long -> raw.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
            else -> null
        }
        return result ?: reject(code)
    }

    private fun requireAllowedKeys(value: JSONObject, allowed: Set<String>, code: ProfileRejectCode) {
        val keys = value.keys()
        while (keys.hasNext()) {
            // Stops at the first key outside the set.
            if (keys.next() !in allowed) reject(code)
        }
    }

    /**
     * "/api/v1/stream/live.ts" passes. "/api/v1/stream/" fails on the empty segment,
     * "/api/v1/stream/a/b.ts" fails on the slash, and "/api/v1/streams" fails the prefix check.
     */
    @JvmStatic
    internal fun isValidStreamPath(path: String): Boolean {
        if (path == CANONICAL_STREAM_PATH) return true
        if (!path.startsWith("$CANONICAL_STREAM_PATH/")) return false
        return streamFileSegment.matches(path.substring(CANONICAL_STREAM_PATH.length + 1))
    }

    /**
     * Returning Nothing lets reject end elvis expressions.
     */
    private fun reject(code: ProfileRejectCode, expected: String? = null, got: String? = null): Nothing =
        throw ProfileRejected(code, expected, got)

    /**
     * These match raw input without the trimming that route applies first.
     */
    internal fun isHostname(value: String): Boolean = hostname.matches(value)
    internal fun isIpv4(value: String): Boolean = ipv4.matches(value)

    // Non-blank absolute path without control characters.
    @JvmStatic
    internal fun isValidLegacyPath(path: String): Boolean =
        path.isNotBlank() && path.startsWith('/') && path.all { !it.isISOControl() }
}
