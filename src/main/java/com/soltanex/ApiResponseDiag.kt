package com.soltanex

import java.security.MessageDigest

/**
 * Builds the API_RESPONSE_DIAG exchange-forensics lines (pure logic). A line carries only
 * allowlisted response-metadata headers (values capped and reduced to a safe charset), a body
 * class plus a 32-bit body-content fingerprint (so payload identity is provable without logging
 * it), and the HTTP status.
 */
object ApiResponseDiag {

    /** Which identifier was used for this exchange — presence only, never the value. */
    enum class IdKind(val marker: String) {
        /** A device-derived hwid was sent. */
        DEVICE_HWID("device_hwid"),

        /** A stored installation uuid was sent. */
        STORED_UUID("stored_uuid"),

        /** No identifier was sent. */
        ABSENT("absent"),
    }

    /** Header names that may be logged (with sanitized values). EVERYTHING else is dropped. */
    @JvmField
    val ALLOWLIST: List<String> =
        listOf(
            "server",
            "date",
            "age",
            "via",
            "x-cache",
            "x-cache-status",
            "x-request-id",
            "x-amz-request-id",
            "x-amz-id-2",
            "x-trace-id",
            "cf-ray",
            "x-front-source",
            "retry-after",
        )

    /**
     * Cap applied per token by sanitize, so each field or header value adds at most 64 characters
     * to a line.
     */
    const val MAX_VALUE_CHARS = 64

    /** Shortest secret that [redactValues] will scrub. */
    const val MIN_REDACT_CHARS = 8

    /**
     * A copy of [headers] where every occurrence of a value from [secrets] is replaced by `_`,
     * field by field, case-insensitively. Secrets shorter than [MIN_REDACT_CHARS] are ignored.
     * Returns [headers] unchanged when there is nothing to scrub.
     */
    @JvmStatic
    fun redactValues(
        headers: Map<String, String>,
        secrets: Collection<String>,
    ): Map<String, String> {
        // Short secrets are skipped. A needle of 8 or more characters also means each hit below
        // shrinks the value by at least 7 characters, so the rewrite loop always ends.
        val needles = secrets.filter { it.length >= MIN_REDACT_CHARS }
        // Returns the same map instance, not a copy, when nothing can match.
        if (headers.isEmpty() || needles.isEmpty()) return headers
        val out = LinkedHashMap<String, String>(headers.size)
        for ((name, value) in headers) {
            var redacted = value
            for (needle in needles) {
                // Each search restarts at 0, so a match formed across an earlier "_" splice is
                // also caught; e.g. secret "abcdefgh" in "xABCDEFGHy" gives "x_y".
                var from = redacted.indexOf(needle, 0, ignoreCase = true)
                while (from >= 0) {
                    redacted = redacted.substring(0, from) + "_" + redacted.substring(from + needle.length)
                    from = redacted.indexOf(needle, 0, ignoreCase = true)
                }
            }
            out[name] = redacted
        }
        return out
    }

    /**
     * Strip a raw value down to a safe diagnostics token: printable ASCII only, no spaces (the line
     * is space-delimited), capped at [MAX_VALUE_CHARS]. An empty result surfaces as "-".
     */
    @JvmStatic
    fun sanitize(value: String): String {
        val cleaned =
            buildString {
                for (ch in value) {
                    // Checked before appending, so the output never exceeds MAX_VALUE_CHARS
                    // characters.
                    if (length >= MAX_VALUE_CHARS) break
                    // Space, control characters and each UTF-16 unit outside ASCII become '_',
                    // e.g. "a b\n" becomes "a_b_".
                    if (ch.code in 0x21..0x7e) append(ch) else append('_')
                }
            }
        return if (cleaned.isEmpty()) "-" else cleaned
    }

    /** A coarse body class discriminator: empty, xml, json, html or other. */
    @JvmStatic
    fun bodyClass(body: ByteArray): String {
        if (body.isEmpty()) return "empty"
        // ISO-8859-1 maps each byte to one char, so any bytes decode without error. Leading
        // whitespace is skipped, but a UTF-8 byte-order mark is not, so such a body falls to
        // "other".
        val head = String(body, 0, minOf(body.size, 256), Charsets.ISO_8859_1).trimStart()
        return when {
            // The "<Error" prefix is case-sensitive, unlike the html checks.
            head.startsWith("<?xml") || head.startsWith("<Error") -> "xml"
            head.startsWith("{") || head.startsWith("[") -> "json"
            head.startsWith("<!DOCTYPE", ignoreCase = true) || head.startsWith("<html", ignoreCase = true) -> "html"
            else -> "other"
        }
    }

    /**
     * A 32-bit content fingerprint (first 4 bytes of SHA-256 as hex): two responses with identical
     * statuses can be compared for payload identity without ever logging the payload.
     * Bounded work: at most the first 4 KiB are digested. Returns "none" if hashing fails.
     */
    @JvmStatic
    fun bodyDigest(body: ByteArray): String =
        try {
            // Only the first 4096 bytes are hashed, so bodies sharing that prefix get the same id.
            // An empty body still yields a digest, not "none".
            val hex = MessageDigest.getInstance("SHA-256").digest(body.copyOf(minOf(body.size, 4096))).take(4)
            // %02x prints a negative Byte as unsigned, so the result is always 8 hex chars, e.g.
            // leading bytes 0xAB 0x01 0x00 0xFF give "ab0100ff".
            hex.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            "none"
        }

    /**
     * Assemble one exchange-forensics line.
     * @param path request path; any query string is stripped.
     * @param headers raw response headers; only the allowlist survives.
     */
    @JvmStatic
    @JvmOverloads
    fun line(
        route: String,
        path: String,
        idKind: IdKind,
        status: Int,
        headers: Map<String, String> = emptyMap(),
        bodyClass: String = "-",
        bodyDigest: String = "-",
        trace: String = "-",
    ): String {
        val sb =
            StringBuilder()
                .append("API_RESPONSE_DIAG")
                .append(" route=").append(sanitize(route))
                .append(" path=").append(sanitize(pathOnly(path)))
                .append(" id_kind=").append(idKind.marker)
                .append(" status=").append(status)
                .append(" trace=").append(sanitize(trace))
                .append(" body=").append(bodyClass)
                .append(" body_id=").append(bodyDigest)
        // Header values arrive already sanitized and follow the fixed fields in ALLOWLIST order.
        for ((name, value) in allowlisted(headers)) {
            sb.append(' ').append(name).append('=').append(value)
        }
        return sb.toString()
    }

    /** Transport-failure variant: status 0 plus the error class. */
    @JvmStatic
    @JvmOverloads
    fun transportLine(
        route: String,
        path: String,
        idKind: IdKind,
        errorClass: String,
        trace: String = "-",
    ): String =
        "API_RESPONSE_DIAG route=" + sanitize(route) +
            " path=" + sanitize(pathOnly(path)) +
            " id_kind=" + idKind.marker +
            " status=0 trace=" + sanitize(trace) +
            " error=" + sanitize(errorClass)

    /** The allowlisted subset of [headers] with sanitized values, in allowlist order. */
    @JvmStatic
    fun allowlisted(headers: Map<String, String>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (name in ALLOWLIST) {
            // Lookup is by exact key, so a header stored as "Server" is found only if the map's
            // own get ignores case.
            val value = headers[name] ?: headers[name.lowercase()] ?: continue
            out[name] = sanitize(value)
        }
        return out
    }

    /** Strip any query string. */
    @JvmStatic
    fun pathOnly(path: String): String {
        val q = path.indexOf('?')
        // Cuts at the first '?', e.g. "/v1/x?a=1" becomes "/v1/x"; a path without '?' is returned
        // unchanged.
        return if (q < 0) path else path.substring(0, q)
    }
}
