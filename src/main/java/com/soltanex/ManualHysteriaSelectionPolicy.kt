package com.soltanex

import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure projection from one catalog member to the Hysteria2 launch payload used
 * for a headless start.
 *
 * A server matches the selected key by its `uid` when present, by its host, or
 * by `host:port`.
 */
object ManualHysteriaSelectionPolicy {
    const val TRANSPORT = "hysteria2"
    const val DEFAULT_PORT = 443

    /** Return the launch payload of the first matching member, or null when none matches. */
    @JvmStatic
    fun headlessJson(appServersJson: String, selectedUid: String, password: String): String? {
        // Any failure, such as malformed JSON or an error while building the payload, yields null,
        // the same as no match.
        return try {
            val uid = selectedUid.trim()
            // The key is trimmed, so " abc " selects "abc". A blank key matches nothing.
            if (uid.isEmpty()) return null
            val catalog = JSONArray(appServersJson)
            (0 until catalog.length())
                .asSequence()
                .mapNotNull(catalog::optJSONObject)
                .firstOrNull { matches(it, uid) }
                ?.let { toHeadlessJson(it, password) }
        } catch (_: Throwable) {
            null
        }
    }

    private fun matches(server: JSONObject, selectedUid: String): Boolean {
        // transport must equal "hysteria2" exactly. Members without a host never match.
        if (server.optString("transport") != TRANSPORT) return false
        val host = server.optString("host")
        if (host.isEmpty()) return false
        val uid = server.optString("uid")
        // A missing port counts as 443, so host h with no port matches "h:443".
        val port = server.optInt("port", DEFAULT_PORT)
        return (uid.isNotEmpty() && uid == selectedUid) ||
            host == selectedUid ||
            "$host:$port" == selectedUid
    }

    private fun toHeadlessJson(server: JSONObject, password: String): String =
        JSONObject().apply {
            put("name", server.optString("name"))
            put("host", server.optString("host"))
            // ip and personalAuthRoute are written only when non-empty. Other missing string
            // fields become "".
            server.optString("ip").takeIf { it.isNotEmpty() }?.let { put("ip", it) }
            put("port", server.optInt("port", DEFAULT_PORT))
            put("sni", server.optString("sni"))
            HysteriaAuthPolicy.readState(server, "personal_auth")?.let { put("personalAuth", it) }
            server.optString("personal_auth_route").takeIf { it.isNotEmpty() }
                ?.let { put("personalAuthRoute", it) }
            // The member's own hy_password wins. The caller's password is used only when that key
            // is absent.
            put("pw", server.optString("hy_password", password))
            put("obfs", server.optString("hy_obfs"))
            put("obfsPw", server.optString("hy_obfs_password"))
            put("insecure", server.optBoolean("allow_insecure", false))
        }.toString()
}
