package com.soltanex

/** Which leg a config refresh dials first. */
enum class ConfigFetchPath {
    PHYSICAL,
    TUNNEL_FIRST,
}
