/*
 * Turns a JSON configuration document into a ConfigSnapshot, or into a reject code for the whole
 * document. parseResult reads exactly one root object, then checks its sections in a fixed order:
 * xhttp, app_servers, submarine_servers, whitelist, obfs, pins and API edge. Faults in root
 * sections reject the whole document with a ConfigRejectCode. A faulty entry in a server array is
 * instead added to a shared quarantine list with a ProfileRejectCode and skipped. Server entries
 * are copied and normalized before they are validated, and only the normalized copies are stored
 * in the snapshot's server arrays.
 */
package com.soltanex

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object ConfigSnapshotParser {
    /**
     * Values of "type" that count as a wire network rather than a tier, compared after
     * lowercasing.
     */
    private val WIRE_NETWORKS = setOf("ws", "tcp", "grpc", "xhttp", "httpupgrade")
    /**
     * Tier written into "type" when a wire network is moved out of it and no "TYPE" is given.
     */
    private const val DEFAULT_TIER = "vpn"
    private const val NETWORK_WS = "ws"

    @JvmStatic
    fun parseResult(json: String): ConfigParseResult {
        val root = try {
            val tokenizer = JSONTokener(json)
            val rootValue = tokenizer.nextValue()
            // A top-level array or scalar gets ROOT_NOT_OBJECT; text that cannot be tokenized gets
            // MALFORMED_ROOT from the catch below.
            if (rootValue !is JSONObject) return ConfigParseResult.RootRejected(ConfigRejectCode.ROOT_NOT_OBJECT)
            // Anything after the root object makes the document malformed.
            if (tokenizer.nextClean() != '\u0000') return ConfigParseResult.RootRejected(ConfigRejectCode.MALFORMED_ROOT)
            rootValue
        } catch (e: Throwable) {
            return ConfigParseResult.RootRejected(ConfigRejectCode.MALFORMED_ROOT)
        }

        return try {
            // Hashed from the root as parsed; normalizeType works on copies, so later steps do not
            // change what was hashed.
            val sha256 = CanonicalJson.sha256(root)
            val xhttp = parseXhttp(optionalObject(root, "xhttp"))
            // Shared by both array parsers, so app server items are listed before submarine items.
            val quarantine = mutableListOf<QuarantinedConfigItem>()
            val appServers = parseAppServers(optionalArray(root, "app_servers"), quarantine)
            val submarineResult = parseSubmarineServers(optionalArray(root, "submarine_servers"), quarantine)
            val submarineServers = submarineResult.first
            val submarineProfiles = submarineResult.second
            // Disabled and quarantined entries do not count. Example: no xhttp section, every app
            // server quarantined and an empty submarine list give NO_USABLE_ENDPOINTS.
            if (xhttp == null && appServers.length() == 0 && submarineServers.length() == 0) {
                throw ConfigRejected(ConfigRejectCode.NO_USABLE_ENDPOINTS)
            }

            // A missing cascade becomes an empty array rather than null.
            val autoselect = optionalArray(root, "autoselect_cascade") ?: JSONArray()
            val whitelist = optionalObject(root, "whitelist")
            // A missing whitelist object is passed on as null, which yields empty sets and a null
            // default.
            val whitelistApps = stringSetStrict(whitelist, "apps")
            val whitelistDomains = stringSetStrict(whitelist, "domains")
            val whitelistDefaultEnabled = optionalBooleanStrict(whitelist, "enabled_default")
            val obfs = try {
                // An absent key passes null; a present key passes its raw value, including a JSON
                // null.
                SubmarineObfsSpec.parse(if (root.has("submarine_obfs")) root.opt("submarine_obfs") else null)
            } catch (e: Throwable) {
                throw ConfigRejected(ConfigRejectCode.INVALID_OBFS)
            }
            // A missing pin becomes an empty string, meaning no pin. A non-string pin raises the
            // profile exception from optionalString, which ends in the generic catch as
            // MALFORMED_ROOT, not INVALID_PIN.
            val pinIp = optionalString(root, "submarine_pin_ip").orEmpty().trim()
            val pinHost = optionalString(root, "submarine_pin_host").orEmpty().trim().lowercase(Locale.ROOT)
            if (pinIp.isNotEmpty() && !SubmarineDualParser.isIpv4(pinIp)) throw ConfigRejected(ConfigRejectCode.INVALID_PIN)
            if (pinHost.isNotEmpty() && !SubmarineDualParser.isHostname(pinHost)) throw ConfigRejected(ConfigRejectCode.INVALID_PIN)
            val apiEdge = ApiEdgeConfig.fromRoot(root)

            // json keeps the canonical form of the original root, while the two server arrays hold
            // the normalized copies.
            val snapshot = ConfigSnapshot(
                json = CanonicalJson.stringify(root),
                configSha256 = sha256,
                xhttp = xhttp,
                appServersJson = CanonicalJson.stringify(appServers),
                submarineServersJson = CanonicalJson.stringify(submarineServers),
                submarineProfiles = submarineProfiles.toList(),
                quarantinedItems = quarantine.toList(),
                autoselectCascadeJson = CanonicalJson.stringify(autoselect),
                submarineObfsJson = obfs.canonicalJson,
                submarinePinIp = pinIp,
                submarinePinHost = pinHost,
                whitelistApps = whitelistApps,
                whitelistDomains = whitelistDomains,
                whitelistEnabledDefault = whitelistDefaultEnabled,
                apiEdgeJson = apiEdge.json,
                apiEdgeState = apiEdge.state
            )
            ConfigParseResult.Accepted(snapshot, snapshot.quarantinedItems)
        } catch (error: ConfigRejected) {
            ConfigParseResult.RootRejected(error.code)
        } catch (e: Throwable) {
            // This catch also takes ProfileRejectedForConfig raised while reading root-level
            // fields.
            ConfigParseResult.RootRejected(ConfigRejectCode.MALFORMED_ROOT)
        }
    }

    @JvmStatic
    fun parse(json: String): ConfigSnapshot {
        return when (val result = parseResult(json)) {
            is ConfigParseResult.Accepted -> result.snapshot
            is ConfigParseResult.RootRejected -> throw ConfigRejected(result.code)
        }
    }

    /**
     * Unlike app servers, any fault here rejects the whole document with INVALID_XHTTP. An absent
     * port defaults to 443, but a present JSON null port fails strictRootPort.
     */
    private fun parseXhttp(value: JSONObject?): XhttpServerConfig? {
        if (value == null) return null
        val domain = rootString(value, "domain", ConfigRejectCode.INVALID_XHTTP).trim().lowercase(Locale.ROOT)
        val port = strictRootPort(if (value.has("port")) value.opt("port") else 443)
        val path = rootString(value, "path", ConfigRejectCode.INVALID_XHTTP).trim()
        val sni = rootString(value, "sni", ConfigRejectCode.INVALID_XHTTP).trim().lowercase(Locale.ROOT)
        if (!SubmarineDualParser.isHostname(domain) || !SubmarineDualParser.isHostname(sni) || !path.startsWith("/")) {
            throw ConfigRejected(ConfigRejectCode.INVALID_XHTTP)
        }
        // An absent or null ip means no fixed address; a non-string ip is rejected.
        val ip = if (!value.has("ip") || value.isNull("ip")) "" else (value.opt("ip") as? String)?.trim()
            ?: throw ConfigRejected(ConfigRejectCode.INVALID_XHTTP)
        if (ip.isNotEmpty() && !DirectEndpointPolicy.isNumericIpv4(ip)) {
            throw ConfigRejected(ConfigRejectCode.INVALID_XHTTP)
        }
        return XhttpServerConfig(domain, port, path, sni, ip)
    }

    /**
     * Non-objects are quarantined with a null uid, and disabled entries are skipped without a
     * quarantine entry. The remaining entries are normalized and validated, and the normalized
     * copies are kept in source order.
     */
    private fun parseAppServers(
        array: JSONArray?,
        quarantine: MutableList<QuarantinedConfigItem>
    ): JSONArray {
        val valid = JSONArray()
        val source = array ?: return valid
        for (index in 0 until source.length()) {
            val item = source.optJSONObject(index)
            if (item == null) {
                quarantine.add(QuarantinedConfigItem(null, "app_servers", ProfileRejectCode.ITEM_NOT_OBJECT))
                continue
            }
            // Read before the try, so the uid is still available when isDisabled or normalizeType
            // throws.
            val uid = safeUid(item)
            try {
                if (isDisabled(item)) continue
                val normalized = normalizeType(item)
                validateAppServer(normalized)
                valid.put(normalized)
            } catch (error: ProfileRejectedForConfig) {
                quarantine.add(QuarantinedConfigItem(uid, "app_servers", error.code))
            }
        }
        return valid
    }

    /**
     * Returns two parallel results: the accepted normalized entries and their runtime profiles, in
     * the same order. The codec receives the position in the source array, which counts skipped
     * entries.
     */
    private fun parseSubmarineServers(
        array: JSONArray?,
        quarantine: MutableList<QuarantinedConfigItem>
    ): Pair<JSONArray, List<SubmarineRuntimeSnapshot>> {
        val valid = JSONArray()
        val profileList = mutableListOf<SubmarineRuntimeSnapshot>()
        val source = array ?: return valid to profileList
        for (index in 0 until source.length()) {
            val item = source.optJSONObject(index)
            if (item == null) {
                quarantine.add(QuarantinedConfigItem(null, "submarine_servers", ProfileRejectCode.ITEM_NOT_OBJECT))
                continue
            }
            try {
                if (isDisabled(item)) continue
                val normalized = normalizeType(item)
                when (val result = SubmarineRuntimeSnapshotCodec.parseResult(normalized, index)) {
                    is ProfileParseResult.Accepted -> {
                        valid.put(normalized)
                        profileList.add(result.profile)
                    }
                    is ProfileParseResult.Rejected -> quarantine.add(
                        QuarantinedConfigItem(result.uid, "submarine_servers", result.code)
                    )
                }
            } catch (error: ProfileRejectedForConfig) {
                // Only reached when isDisabled or normalizeType throws; rejections from the codec
                // carry their own uid.
                quarantine.add(QuarantinedConfigItem(safeUid(item), "submarine_servers", error.code))
            }
        }
        return valid to profileList
    }

    /**
     * Throws ProfileRejectedForConfig with INVALID_APP_ENDPOINT, or INVALID_METADATA from
     * optionalString, so the caller quarantines the entry.
     */
    private fun validateAppServer(server: JSONObject) {
        val host = requiredString(server, "host").trim()
        val port = strictAppPort(if (server.has("port")) server.opt("port") else 443)
        val ipRaw = if (server.has("ip") && !server.isNull("ip")) server.opt("ip") else null
        val ip = if (ipRaw == null) "" else (ipRaw as? String)?.trim()
            ?: rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
        if (ip.isNotEmpty() && !DirectEndpointPolicy.isNumericIpv4(ip)) {
            rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
        }
        val declaredTransport = optionalString(server, "transport").orEmpty().trim()
        val security = optionalString(server, "security").orEmpty().trim()
        // Example: no transport and security "REALITY" infer "reality", which then needs a
        // non-blank sni and pbk. A declared "Reality" stays as given and fails the case-sensitive
        // set check.
        val transport = if (declaredTransport.isEmpty() && security.equals("reality", true)) "reality" else declaredTransport
        if (host.isEmpty() || transport !in setOf("reality", "hysteria2", "xhttp")) {
            rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
        }
        when (transport) {
            "hysteria2" -> if (requiredString(server, "sni").isBlank()) {
                rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
            }
            "xhttp" -> if (requiredString(server, "sni").isBlank() || !requiredString(server, "path").startsWith("/")) {
                rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
            }
            "reality" -> if (requiredString(server, "sni").isBlank() || requiredString(server, "pbk").isBlank()) {
                rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
            }
        }
        // A personal VLESS reality entry also needs a profile name that TenantCredentials
        // recognizes.
        if (transport == "reality" && TenantCredentials.isPersonalVless(server) && !TenantCredentials.isKnownVlessProfile(optionalString(server, "personal_vless_profile"))) {
            rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
        }
        if (port !in 1..65535) rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
    }

    /**
     * An absent or null flag means enabled. Any non-boolean, such as the string "true", is
     * quarantined as INVALID_METADATA.
     */
    private fun isDisabled(server: JSONObject): Boolean {
        if (!server.has("disabled") || server.isNull("disabled")) return false
        return (server.opt("disabled") as? Boolean)
            ?: rejectProfile(ProfileRejectCode.INVALID_METADATA)
    }

    // A wire network given in "type" moves to "network"; "TYPE" then carries the tier.
    private fun normalizeType(server: JSONObject): JSONObject {
        // Round-trips through a string so the copy is separate and the root entries stay
        // unchanged.
        val copy = JSONObject(server.toString())
        val network = optionalString(copy, "type")?.trim()
        val tier = optionalString(copy, "TYPE")?.trim()
        // Example: {"type":"WS","TYPE":"premium"} gives network "ws" and type "premium";
        // {"type":"grpc"} gives network "grpc" and type "vpn".
        if (network != null && network.lowercase(Locale.ROOT) in WIRE_NETWORKS) {
            copy.put("network", network.lowercase(Locale.ROOT))
            copy.put("type", tier ?: DEFAULT_TIER)
            return normalizeWebSocket(copy)
        }
        // Example: type "vpn" with TYPE "pro" is a TYPE_CONFLICT; "vpn" with "VPN" passes.
        if (network != null && tier != null && !network.equals(tier, true)) {
            rejectProfile(ProfileRejectCode.TYPE_CONFLICT)
        }
        // Keys are case-sensitive, so "TYPE" is also kept next to the copied "type".
        if (network == null && tier != null) {
            copy.put("type", tier)
        }
        return copy
    }

    /**
     * Only a ws network with no transport, or transport "ws", is rewritten. It must use tls, and
     * its transport becomes "xhttp", so validateAppServer then needs a non-blank sni and a path
     * starting with "/". The network stays "ws".
     */
    private fun normalizeWebSocket(copy: JSONObject): JSONObject {
        if (copy.optString("network") != NETWORK_WS) return copy
        val declared = optionalString(copy, "transport")?.trim().orEmpty()
        if (declared.isNotEmpty() && !declared.equals("ws", true)) return copy
        val security = optionalString(copy, "security")?.trim().orEmpty()
        if (!security.equals("tls", true)) rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
        if (copy.optBoolean("personal_vless", false) && !TenantCredentials.isKnownVlessProfile(optionalString(copy, "personal_vless_profile"))) {
            rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
        }
        copy.put("transport", "xhttp")
        return copy
    }

    /**
     * Absent returns null. Any other type, including an explicit JSON null, rejects the document
     * with WRONG_SECTION_TYPE.
     */
    private fun optionalObject(root: JSONObject, key: String): JSONObject? {
        if (!root.has(key)) return null
        return root.opt(key) as? JSONObject ?: throw ConfigRejected(ConfigRejectCode.WRONG_SECTION_TYPE)
    }

    private fun optionalArray(root: JSONObject, key: String): JSONArray? {
        if (!root.has(key)) return null
        return root.opt(key) as? JSONArray ?: throw ConfigRejected(ConfigRejectCode.WRONG_SECTION_TYPE)
    }

    /**
     * Trims each value, drops blank ones and collapses duplicates in first-seen order. Example: ["
     * a ","a",""] gives {"a"}. One non-string element rejects the whole document.
     */
    private fun stringSetStrict(root: JSONObject?, key: String): Set<String> {
        if (root == null || !root.has(key)) return emptySet()
        val array = root.opt(key) as? JSONArray ?: throw ConfigRejected(ConfigRejectCode.INVALID_WHITELIST)
        val result = linkedSetOf<String>()
        for (index in 0 until array.length()) {
            val value = array.opt(index) as? String ?: throw ConfigRejected(ConfigRejectCode.INVALID_WHITELIST)
            value.trim().takeIf { it.isNotEmpty() }?.let(result::add)
        }
        return result
    }

    /**
     * A present null or non-boolean is rejected as INVALID_WHITELIST, not treated as absent.
     */
    private fun optionalBooleanStrict(root: JSONObject?, key: String): Boolean? {
        if (root == null || !root.has(key)) return null
        return root.opt(key) as? Boolean ?: throw ConfigRejected(ConfigRejectCode.INVALID_WHITELIST)
    }

    private fun requiredString(value: JSONObject, key: String): String =
        optionalString(value, key) ?: rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)

    /**
     * Null is treated as absent; a non-string is a profile-level INVALID_METADATA even when the
     * object is the root.
     */
    private fun optionalString(value: JSONObject, key: String): String? {
        if (!value.has(key) || value.isNull(key)) return null
        return value.opt(key) as? String ?: rejectProfile(ProfileRejectCode.INVALID_METADATA)
    }

    /**
     * Missing, null and non-string values all throw the code the caller supplies.
     */
    private fun rootString(value: JSONObject, key: String, code: ConfigRejectCode): String {
        if (!value.has(key) || value.isNull(key)) throw ConfigRejected(code)
        return value.opt(key) as? String ?: throw ConfigRejected(code)
    }

    /**
     * Only integer types pass, so 443.0 or "443" is rejected. A Long is range-checked before
     * narrowing, so 4294967739 cannot wrap to 443.
     */
    private fun strictRootPort(raw: Any?): Int {
        val port = when (raw) {
            is Byte -> raw.toInt()
            is Short -> raw.toInt()
            is Int -> raw
            is Long -> if (raw in 1L..65535L) raw.toInt() else throw ConfigRejected(ConfigRejectCode.INVALID_XHTTP)
            else -> throw ConfigRejected(ConfigRejectCode.INVALID_XHTTP)
        }
        if (port !in 1..65535) throw ConfigRejected(ConfigRejectCode.INVALID_XHTTP)
        return port
    }

    /**
     * Same rules as strictRootPort, but a bad port quarantines the entry instead of rejecting the
     * document.
     */
    private fun strictAppPort(raw: Any?): Int {
        val port = when (raw) {
            is Byte -> raw.toInt()
            is Short -> raw.toInt()
            is Int -> raw
            is Long -> if (raw in 1L..65535L) raw.toInt() else rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
            else -> rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
        }
        if (port !in 1..65535) rejectProfile(ProfileRejectCode.INVALID_APP_ENDPOINT)
        return port
    }

    /**
     * A missing, non-string or blank uid gives null.
     */
    private fun safeUid(server: JSONObject): String? = (server.opt("uid") as? String)?.trim()?.takeIf(String::isNotEmpty)

    /**
     * Returning Nothing lets calls sit on the right of elvis expressions.
     */
    private fun rejectProfile(code: ProfileRejectCode): Nothing {
        throw ProfileRejectedForConfig(code)
    }

    /**
     * Private, so it is caught only in this object; one escaping parseResult's inner steps ends as
     * MALFORMED_ROOT.
     */
    private class ProfileRejectedForConfig(val code: ProfileRejectCode) : IllegalArgumentException(code.name)
}
