package com.soltanex

/** The config's root xhttp section; [ip] is "" when no address is pinned. */
data class XhttpServerConfig(
    val domain: String,
    val port: Int,
    val path: String,
    val sni: String,
    val ip: String,
)
