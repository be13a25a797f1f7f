/*
 * Converts between server JSON objects and SubmarineRuntimeSnapshot values in both directions.
 * parseResult checks that type and TYPE agree, then reads name and autoselect. It builds a dual
 * profile when a "dual" key is present and a legacy profile otherwise. Failures are returned as
 * Rejected results with a reject code instead of being thrown. fromServer and decode reduce any
 * rejection to null. encode writes a snapshot back out and includes optional dual fields only when
 * they hold non-default values.
 */
package com.soltanex

import org.json.JSONObject

object SubmarineRuntimeSnapshotCodec {
    @JvmStatic
    @JvmOverloads
    fun fromServer(server: JSONObject, index: Int = 0): SubmarineRuntimeSnapshot? =
        (parseResult(server, index) as? ProfileParseResult.Accepted)?.profile

    @JvmStatic
    @JvmOverloads
    fun parseResult(
        server: JSONObject,
        index: Int = 0,
    ): ProfileParseResult {
        // The uid is read before the try block so that Rejected results and logs can carry it. A
        // blank or non-string uid becomes null, and an accepted snapshot then falls back to
        // "submarine-<index>", for example "submarine-0".
        val uid = server.opt("uid")?.let { it as? String }?.trim()?.takeIf { it.isNotEmpty() }
        return try {
            // This check runs first, so a type conflict rejects the object before any other field
            // is read. For example, "vless" and "VLESS" pass, while "vless" and "trojan" give
            // TYPE_CONFLICT.
            validateTypeCompatibility(server)
            // A missing, null or blank name falls back to the default label. A non-string name
            // throws INVALID_METADATA through optionalString.
            val name =
                optionalString(server, "name")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "Подводная лодка"
            val autoselect = optionalBoolean(server, "autoselect") ?: true
            // The presence of the "dual" key alone selects the dual parser, whatever its value;
            // the legacy fields are then not read.
            val profile = if (server.has("dual")) {
                SubmarineRuntimeProfile.Dual(SubmarineDualParser.parseRequired(server))
            } else {
                parseLegacy(server)
            }
            if (profile is SubmarineRuntimeProfile.Dual) logDualAccepted(uid, profile.config)
            ProfileParseResult.Accepted(
                SubmarineRuntimeSnapshot(
                    uid = uid ?: "submarine-$index",
                    name = name,
                    autoselect = autoselect,
                    profile = profile,
                ),
            )
        } catch (rejected: ProfileRejected) {
            // Rejections are logged only for objects that carry "dual"; legacy rejections are
            // returned without logging.
            if (server.has("dual")) logDualRejected(uid, rejected.code, rejected.expected, rejected.got)
            ProfileParseResult.Rejected(
                uid = uid,
                code = rejected.code,
                expected = rejected.expected,
                got = rejected.got,
            )
        } catch (e: Throwable) {
            // Any other exception is reported as INVALID_METADATA, with no expected or got values.
            if (server.has("dual")) logDualRejected(uid, ProfileRejectCode.INVALID_METADATA, null, null)
            ProfileParseResult.Rejected(
                uid = uid,
                code = ProfileRejectCode.INVALID_METADATA,
            )
        }
    }

    private fun logDualAccepted(uid: String?, config: SubmarineDualConfig) {
        // The upload and download IPs pass through SubmarineDualDiagnostics.tag and are not logged
        // as raw values.
        SubmarineDualDiagnostics.emit(
            "submarine dual: accepted uid=${uid ?: "-"} path=${config.path} " +
                "upload=${SubmarineDualDiagnostics.tag(config.upload.ip)} " +
                "download=${SubmarineDualDiagnostics.tag(config.download.ip)}",
        )
    }

    private fun logDualRejected(
        uid: String?,
        code: ProfileRejectCode,
        expected: String?,
        got: String?,
    ) {
        // INVALID_ROUTE and UNKNOWN_ROUTE_FIELD share the "route" tag. Unlisted codes use their
        // lowercased enum name, so TYPE_CONFLICT becomes "type_conflict".
        val reason = when (code) {
            ProfileRejectCode.INVALID_PATH -> "path"
            ProfileRejectCode.INVALID_PACE -> "min-post-interval"
            ProfileRejectCode.IDENTICAL_ENDPOINTS -> "same-ip"
            ProfileRejectCode.UNSUPPORTED_VERSION -> "version"
            ProfileRejectCode.INVALID_ROUTE,
            ProfileRejectCode.UNKNOWN_ROUTE_FIELD,
            -> "route"
            else -> code.name.lowercase()
        }
        // Each detail is appended only when it is non-null, so expected="1" and got="2" give "
        // expected=1 got=2".
        val details = buildString {
            if (expected != null) append(" expected=").append(expected)
            if (got != null) append(" got=").append(got)
        }
        SubmarineDualDiagnostics.emit(
            "submarine dual: rejected uid=${uid ?: "-"} reason=$reason$details",
        )
    }

    @JvmStatic
    fun encode(snapshot: SubmarineRuntimeSnapshot): String {
        val server = JSONObject()
            .put("uid", snapshot.uid)
            .put("name", snapshot.name)
            .put("autoselect", snapshot.autoselect)
        when (val profile = snapshot.profile) {
            is SubmarineRuntimeProfile.Legacy -> {
                server.put("domain", profile.domain).put("h3", profile.h3)
                // Null optional legacy fields are left out rather than written as JSON null.
                profile.forcedIp?.let { server.put("forced_ip", it) }
                profile.remotePath?.let { server.put("path", it) }
            }
            is SubmarineRuntimeProfile.Dual -> {
                val cfg = profile.config
                val dual = JSONObject()
                    .put("version", cfg.version)
                    .put("upload", routeJson(cfg.upload))
                    .put("download", routeJson(cfg.download))
                    .put("path", cfg.path)
                    .put("min_post_interval_ms", cfg.minPostIntervalMs)
                    .put("uplink_pad", cfg.uplinkPad)
                    .put("downlink_resume", cfg.downlinkResume)
                cfg.xmux?.let { dual.put("xmux", JSONObject(it)) }
                // The optional dual fields below are written only when they differ from false,
                // null or their DEFAULT_ constants.
                if (cfg.downlinkMbb) dual.put("downlink_mbb", true)
                if (cfg.downlinkMbbMs != SubmarineDualConfig.DEFAULT_MBB_MS) dual.put("downlink_mbb_ms", cfg.downlinkMbbMs)
                cfg.datapath.udpDownlinkPipe?.let { dual.put("udp_downlink_pipe", it) }
                if (cfg.datapath.xudpDownlinkQueue) dual.put("xudp_downlink_queue", true)
                if (cfg.datapath.lanDiagBypass) dual.put("lan_diag_bypass", true)
                if (cfg.datapath.tuningOverride) dual.put("tuning_override", true)
                if (cfg.uplinkPadBytes != SubmarineDualConfig.DEFAULT_UPLINK_PAD_BYTES) dual.put("uplink_pad_bytes", cfg.uplinkPadBytes)
                cfg.datapath.privateRouteBypass?.let { dual.put("private_route_bypass", it) }
                server.put("dual", dual)
            }
        }
        return CanonicalJson.stringify(server)
    }

    @JvmStatic
    fun decode(json: String): SubmarineRuntimeSnapshot? =
        if (json.isBlank()) {
            null
        } else {
            runCatching { fromServer(JSONObject(json), 0) }.getOrNull()
        }

    private fun parseLegacy(server: JSONObject): SubmarineRuntimeProfile.Legacy {
        // The domain is required and must be a string; it is trimmed and lowercased before the
        // hostname check, and any failure gives INVALID_LEGACY.
        val domain = server.opt("domain")?.let { it as? String }?.trim()
            ?.lowercase()
            ?: reject(ProfileRejectCode.INVALID_LEGACY)
        if (!SubmarineDualParser.isHostname(domain)) reject(ProfileRejectCode.INVALID_LEGACY)
        // An empty forced_ip counts as absent; any other value must pass the IPv4 check.
        val forcedIp = optionalString(server, "forced_ip")?.trim()?.takeIf { it.isNotEmpty() }
        if (forcedIp != null && !SubmarineDualParser.isIpv4(forcedIp)) reject(ProfileRejectCode.INVALID_LEGACY)
        val h3 = optionalBoolean(server, "h3") ?: false
        // Unlike domain and forced_ip, the path is validated without trimming.
        val path = optionalString(server, "path")?.also {
            if (!SubmarineDualParser.isValidLegacyPath(it)) reject(ProfileRejectCode.INVALID_LEGACY)
        }
        return SubmarineRuntimeProfile.Legacy(domain, forcedIp, h3, path)
    }

    private fun validateTypeCompatibility(server: JSONObject) {
        val lower = optionalString(server, "type")?.trim()
        val upper = optionalString(server, "TYPE")?.trim()
        // The check applies only when both keys are present, and the comparison ignores case.
        if (lower != null && upper != null && !lower.equals(upper, ignoreCase = true)) {
            reject(ProfileRejectCode.TYPE_CONFLICT)
        }
    }

    private fun optionalString(value: JSONObject, key: String): String? =
        if (!value.has(key) || value.isNull(key)) {
            null
        } else {
            value.opt(key) as? String ?: reject(ProfileRejectCode.INVALID_METADATA)
        }

    private fun optionalBoolean(value: JSONObject, key: String): Boolean? =
        if (!value.has(key) || value.isNull(key)) {
            null
        } else {
            value.opt(key) as? Boolean ?: reject(ProfileRejectCode.INVALID_METADATA)
        }

    private fun routeJson(route: SubmarineDualRoute): JSONObject =
        JSONObject().put("sni", route.sni).put("ip", route.ip)

    /**
     * The Nothing return type lets reject be used on the right side of elvis expressions.
     */
    private fun reject(code: ProfileRejectCode): Nothing =
        throw ProfileRejected(code)
}
