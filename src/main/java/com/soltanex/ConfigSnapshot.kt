package com.soltanex

/**
 * Immutable snapshot of one accepted config; all fields belong to the same
 * config version.
 */
data class ConfigSnapshot(
    val json: String,
    val configSha256: String,
    val xhttp: XhttpServerConfig?,
    val appServersJson: String,
    val submarineServersJson: String,
    val submarineProfiles: List<SubmarineRuntimeSnapshot>,
    val quarantinedItems: List<QuarantinedConfigItem>,
    val autoselectCascadeJson: String,
    val submarineObfsJson: String,
    val submarinePinIp: String,
    val submarinePinHost: String,
    val whitelistApps: Set<String>,
    val whitelistDomains: Set<String>,
    val whitelistEnabledDefault: Boolean?,
    val apiEdgeJson: String = "",
    val apiEdgeState: String = "absent",
)
