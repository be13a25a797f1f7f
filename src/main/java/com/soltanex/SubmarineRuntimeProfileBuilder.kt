/*
 * Resolves a runtime profile from one server object or from a servers JSON string, by uid or by
 * domain. It delegates to SubmarineRuntimeSnapshotCodec and SubmarineRuntimeSelector and returns
 * null for a rejected or unmatched entry.
 */
package com.soltanex

import org.json.JSONObject

object SubmarineRuntimeProfileBuilder {

    @JvmStatic
    fun build(server: JSONObject): SubmarineRuntimeProfile? {
        return when (val parsed = SubmarineRuntimeSnapshotCodec.parseResult(server)) {
            is ProfileParseResult.Accepted -> parsed.profile.profile
            is ProfileParseResult.Rejected -> null
        }
    }

    @JvmStatic
    fun buildForUid(serversJson: String, uid: String): SubmarineRuntimeProfile? {
        return SubmarineRuntimeSelector.manual(serversJson, uid)?.profile
    }

    @JvmStatic
    fun buildForDomain(serversJson: String, domain: String): SubmarineRuntimeProfile? {
        // Matching is exact string equality, and the first match wins when domains repeat.
        return SubmarineRuntimeSelector.all(serversJson)
            .firstOrNull { it.domain == domain }
            ?.profile
    }
}
