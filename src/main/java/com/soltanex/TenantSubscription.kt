/*
 * Validates subscription URLs for a tenant and turns a subscription body into a JSON array of
 * server profiles. acceptsUrl checks scheme, host, port, missing credentials and path prefix, and
 * any parse error becomes false. parse decodes Base64 when the body has no "://", reads each line
 * as a URI, and keeps only VLESS and Hysteria2 entries. It returns them in a Parsed together with
 * the one VLESS identity they share.
 */
package com.soltanex

import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subscription URLs are accepted only over https on the selected tenant's sub
 * host or one of its aliases.
 */
object TenantSubscription {
    fun acceptsUrl(tenant: Tenant, value: String): Boolean = runCatching {
        val uri = java.net.URI(value)
        uri.scheme == "https" &&
            (uri.host == tenant.subHostName || uri.host in tenant.subHostAliases) &&
            (uri.userInfo == null) && (uri.port in setOf(-1, 443)) &&
            (uri.path.startsWith("/sub2/") || uri.path.startsWith("/sub3/"))
    }.getOrDefault(false)

    /**
     * The '+' is escaped to %2B before decoding, so a literal plus survives instead of turning
     * into a space.
     */
    private fun decode(value: String): String = java.net.URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")

    /**
     * Parses a plain or Base64 subscription body into server entries and the
     * shared VLESS UUID; unusable lines are skipped.
     */
    fun parse(body: String): Parsed {
        // If MIME Base64 decoding fails, the text is empty, so the result has no servers and a
        // null uuid.
        val text = if (body.contains("://")) body else runCatching { String(Base64.getMimeDecoder().decode(body), Charsets.UTF_8) }.getOrDefault("")
        val profiles = JSONArray(); var reference: String? = null
        for (line in text.lineSequence()) try {
                val uri = java.net.URI(line.trim()); val scheme = uri.scheme?.lowercase(Locale.ROOT); if (scheme !in setOf("vless", "hysteria2", "hy2")) continue
                val host = uri.host ?: continue; val port = uri.port; val identity = uri.rawUserInfo?.let(::decode)?.takeIf { it.isNotBlank() } ?: continue
                // An absent port reads as -1, so it fails the range check and the line is dropped.
                if (port !in 2..65535 || host in setOf("0.0.0.0", "", "::1", "[::1]")) continue
                val q = (uri.rawQuery ?: "").split('&').mapNotNull { val p = it.split('=', limit = 2); if (p.size == 2) p[0] to decode(p[1]) else null }.toMap()
                val isHysteria = scheme != "vless"
                // VLESS over tcp is kept only with security=reality; any type other than tcp or
                // xhttp is skipped.
                val transport = if (isHysteria) "hysteria2" else when (q["type"] ?: "tcp") {
                    "xhttp" -> "xhttp"
                    "tcp" -> if (q["security"] == "reality") "reality" else continue
                    else -> continue
                }
                val p = JSONObject(); p.put("uid", "$transport:$host:$port"); p.put("name", uri.rawFragment?.let(::decode) ?: host); p.put("host", host); p.put("port", port); p.put("TYPE", "vpn"); p.put("transport", transport); p.put("sni", q["sni"] ?: q["host"] ?: host)
                if (isHysteria) { p.put("hy_password", identity); p.put("hy_obfs", q["obfs"] ?: "salamander"); p.put("hy_obfs_password", q["obfs-password"] ?: q["obfs_password"] ?: ""); p.put("allow_insecure", q["insecure"] == "1"); p.put("personal_auth", false) }
                else {
                    // The first VLESS identity wins, and later VLESS lines with a different one
                    // are skipped.
                    if (reference != null && reference != identity) continue
                    // A malformed UUID throws before reference is set, and the catch below skips
                    // that line.
                    UUID.fromString(identity); reference = identity
                    listOf("pbk", "sid", "path", "mode").forEach { key -> q[key]?.let { p.put(key, it) } }
                }
                profiles.put(p)
            } catch (e: Throwable) { }
        return Parsed(profiles, reference)
    }

    data class Parsed(val servers: JSONArray, val uuid: String?)
}
