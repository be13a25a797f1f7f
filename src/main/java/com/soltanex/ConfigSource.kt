package com.soltanex

/**
 * Config origin, identified by a label, a host and a path prefix.
 */
data class ConfigSource(
    val label: String,
    val host: String,
    val pathPrefix: String,
)
