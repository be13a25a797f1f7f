/*
 * Derives per-device credentials for the tenant projects. It maps tenant ids to project slugs,
 * checks route names and device UUIDs, and builds Hysteria2 passwords and VLESS ids from them.
 * Each builder trims and validates its inputs first, and returns null as soon as one check fails,
 * so it never returns part of a value. A personal VLESS id is a name-based UUID over a per-profile
 * host, the project and the device UUID, so the same inputs always give the same id. The object
 * holds no mutable state.
 */
package com.soltanex

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object TenantCredentials {
    /** Project slug for each known tenant id. */
    private val PROJECT_BY_TENANT = mapOf(
        "hermes" to "hermes",
        "marmelade" to "marmelad",
        "krepost" to "krepost",
    )

    /** Personal VLESS profile used when none is given. */
    const val DEFAULT_VLESS_PROFILE = "fi"

    /** Host whose URL names the UUID5 value of each personal VLESS profile. */
    private val PERSONAL_VLESS_NAMESPACES = mapOf(
        "fi" to "fi-tcp.vpn.example",
        "fi-grpc" to "fi-grpc.vpn.example",
        "de" to "de-tcp.vpn.example",
        "lv" to "lv-tcp.vpn.example",
        "de_yandex" to "de-yandex-tcp.vpn.example",
        "lv_yandex" to "lv-yandex-tcp.vpn.example",
        "fi_yandex_x5" to "fi-yandex-x5.vpn.example",
        "de_yandex_x5" to "de-yandex-x5.vpn.example",
        "lv_yandex_x5" to "lv-yandex-x5.vpn.example",
        "reliable" to "reliable-tcp.vpn.example",
    )

    /**
     * Matches 1 to 48 characters of lower-case letters, digits and hyphens, with no hyphen at
     * either end, so "eu-1" passes while "EU" and "-x" fail.
     */
    private val ROUTE_ID = Regex("[a-z0-9](?:[a-z0-9-]{0,46}[a-z0-9])?")
    private val NAMESPACE_URL = UUID.fromString("6ba7b811-9dad-11d1-80b4-00c04fd430c8")
    private val TRUE_WORDS = setOf("1", "true", "yes", "on")

    @JvmStatic
    fun projectSlug(tenantId: String?): String? = PROJECT_BY_TENANT[tenantId?.trim()?.lowercase()]

    @JvmStatic
    fun activeProjectSlug(context: Context): String? =
        try {
            // Any failure while resolving the tenant, of any Throwable type, gives null instead of
            // being thrown.
            projectSlug(TenantManager.current(context).id)
        } catch (_: Throwable) {
            null
        }

    @JvmStatic
    fun isKnownVlessProfile(profile: String?): Boolean =
        PERSONAL_VLESS_NAMESPACES.containsKey(profileKey(profile))

    /**
     * A null, blank or whitespace-only profile falls back to "fi", so an empty name still counts
     * as a known profile.
     */
    private fun profileKey(profile: String?): String =
        profile?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: DEFAULT_VLESS_PROFILE

    @JvmStatic
    fun isPersonalVless(record: JSONObject): Boolean {
        val value = record.opt("personal_vless") ?: return false
        if (value == JSONObject.NULL) return false
        if (value is Boolean) return value
        // Any other value is compared as text, so "Yes " and the number 1 count as true, but 1.0
        // becomes "1.0" and counts as false.
        return value.toString().trim().lowercase() in TRUE_WORDS
    }

    /**
     * Any non-string value becomes "", which profileKey later treats as the default profile.
     */
    @JvmStatic
    fun personalVlessProfile(value: Any?): String = (value as? String)?.trim() ?: ""

    @JvmStatic fun normalizedRoute(route: String?): String? = route?.trim()?.takeIf { it matches ROUTE_ID }

    /** Returns the trimmed value only when it is already in canonical UUID form. */
    @JvmStatic
    fun canonicalUuid(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return try {
            // UUID.fromString accepts some non-canonical text, such as upper-case hex. Its
            // lower-case toString then differs from the input, so that input gives null.
            UUID.fromString(raw).toString().takeIf { it == raw }
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    @JvmStatic
    fun hysteriaPersonalPassword(project: String?, route: String?, deviceUuid: String?): String? {
        // The value is checked against the slugs, not the tenant ids, so "marmelad" passes and
        // "marmelade" gives null.
        val value = project?.takeIf { it in PROJECT_BY_TENANT.values } ?: return null
        val uuid = canonicalUuid(deviceUuid) ?: return null
        // For project "krepost" and route " eu-1 ", the result is "krepost:eu-1:<uuid>". A route
        // that fails the pattern, such as "EU", is dropped, which gives "krepost:<uuid>".
        return "${normalizedRoute(route)?.let { "$value:$it" } ?: value}:$uuid"
    }

    @JvmStatic
    fun personalVlessUuid(project: String?, profile: String?, deviceUuid: String?): String? {
        val value = project?.takeIf { it in PROJECT_BY_TENANT.values } ?: return null
        val namespace = PERSONAL_VLESS_NAMESPACES[profileKey(profile)] ?: return null
        val uuid = canonicalUuid(deviceUuid) ?: return null
        return uuid5(NAMESPACE_URL, "https://$namespace/vless/$value/$uuid").toString()
    }

    @JvmStatic
    fun realityVlessId(
        personalVless: Boolean,
        profile: String?,
        project: String?,
        deviceUuid: String?,
    ): String? =
        if (personalVless) personalVlessUuid(project, profile, deviceUuid)
        else deviceUuid?.takeUnless { it.isBlank() }

    @JvmStatic
    fun uuid5(namespace: UUID, name: String): UUID {
        val digest = MessageDigest.getInstance("SHA-1").apply {
            update(namespace.toBytes())
            update(name.toByteArray())
        }.digest()
        digest[6] = ((digest[6].toInt() and 0x0f) or 0x50).toByte()
        digest[8] = ((digest[8].toInt() and 0x3f) or 0x80).toByte()
        var high = 0L
        var low = 0L
        // Packs the first 8 digest bytes big-endian into the high word and the next 8 into the low
        // word. The remaining 4 of the 20 SHA-1 bytes are not used.
        for (index in 0 until 8) high = (high shl 8) or (digest[index].toLong() and 0xff)
        for (index in 8 until 16) low = (low shl 8) or (digest[index].toLong() and 0xff)
        return UUID(high, low)
    }

    private fun UUID.toBytes(): ByteArray {
        val bytes = ByteArray(16)
        var high = mostSignificantBits
        var low = leastSignificantBits
        // Writes each word big-endian: the most significant byte goes to the lowest index, which
        // is the byte order uuid5 hashes.
        for (index in 7 downTo 0) {
            bytes[index] = (high and 0xff).toByte()
            high = high shr 8
        }
        for (index in 15 downTo 8) {
            bytes[index] = (low and 0xff).toByte()
            low = low shr 8
        }
        return bytes
    }
}
