/*
 * Records an accepted snapshot with its source, route and time; the hash and quarantine list
 * default to the snapshot's own.
 */
package com.soltanex

data class AcceptedConfig @JvmOverloads constructor(
    val snapshot: ConfigSnapshot,
    val source: String,
    val route: String,
    val acceptedAt: Long,
    val configSha256: String = snapshot.configSha256,
    val quarantinedItems: List<QuarantinedConfigItem> = snapshot.quarantinedItems,
)
