/*
 * Groups a server's ids, transport, type, optional app list, host and port privately.
 */
package com.soltanex.neon

private data class ParsedServer(
    val uid: String, val name: String, val transport: String,
    val type: String, val apps: List<String>?, val host: String, val port: Int,
)
