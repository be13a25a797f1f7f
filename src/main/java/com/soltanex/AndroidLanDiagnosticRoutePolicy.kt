package com.soltanex

import kotlin.jvm.JvmStatic

/**
 * Decides whether the local peer subnet 192.168.3.0/24 bypasses the tunnel. The bypass needs
 * exclude-route support and an active Wi-Fi link inside that subnet.
 */
internal object AndroidLanDiagnosticRoutePolicy {
    const val LOCAL_TELEGRAM_PEER_NETWORK = "192.168.3.0"
    const val LOCAL_TELEGRAM_PEER_PREFIX_LENGTH = 24
    const val LOCAL_TELEGRAM_PEER_CIDR = "$LOCAL_TELEGRAM_PEER_NETWORK/$LOCAL_TELEGRAM_PEER_PREFIX_LENGTH"
    /**
     * VpnService.Builder.excludeRoute exists from API 33.
     */
    const val MIN_EXCLUDE_ROUTE_API = 33

    @JvmStatic
    fun shouldBypassLocalPeer(
        bypassEnabled: Boolean,
        sdkInt: Int,
        activeWifiOnTargetSubnet: Boolean
    ): Boolean = bypassEnabled && sdkInt >= MIN_EXCLUDE_ROUTE_API && activeWifiOnTargetSubnet

    /**
     * Only a 4-byte IPv4 address with prefix 24 in 192.168.3.x matches. Each byte is masked with
     * 0xFF because Kotlin bytes are signed, so 192 would otherwise read as -64.
     */
    @JvmStatic
    fun isTargetWifiLinkAddress(addressBytes: ByteArray, prefixLength: Int): Boolean =
        prefixLength == LOCAL_TELEGRAM_PEER_PREFIX_LENGTH &&
            addressBytes.size == 4 &&
            addressBytes[0].toInt() and 0xFF == 192 &&
            addressBytes[1].toInt() and 0xFF == 168 &&
            addressBytes[2].toInt() and 0xFF == 3
}
