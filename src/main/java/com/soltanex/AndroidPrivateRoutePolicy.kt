/*
 * Holds the tunnel's single-host address and the three RFC 1918 private blocks, and decides when
 * those blocks are excluded from the tunnel.
 */
package com.soltanex

import kotlin.jvm.JvmStatic

internal object AndroidPrivateRoutePolicy {
    const val TUNNEL_ADDRESS = "10.0.0.2"
    const val TUNNEL_PREFIX_LENGTH = 32
    const val MIN_EXCLUDE_ROUTE_API = 33

    val PRIVATE_BLOCKS = listOf(
        "10.0.0.0" to 8,
        "172.16.0.0" to 12,
        "192.168.0.0" to 16,
    )

    /**
     * True only when enabled and sdkInt is at least 33; for example, enabled with sdkInt 32 gives
     * false.
     */
    @JvmStatic
    fun shouldExcludePrivateRoutes(enabled: Boolean, sdkInt: Int): Boolean =
        enabled && sdkInt >= MIN_EXCLUDE_ROUTE_API
}
