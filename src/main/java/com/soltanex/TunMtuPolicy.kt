/*
 * Accepts only two TUN MTU values: the baseline, and the packet ceiling when a build permits it.
 * Effective and marker reuse that check and the IPv4/UDP payload arithmetic.
 */
package com.soltanex

/** Validates the TUN MTU against the declared policy values. */
object TunMtuPolicy {
    const val BASELINE_MTU = 1_500
    const val PACKET_CEILING_MTU = 1_160
    const val GATE48_DELIVERED_CEILING_BYTES = 1_141
    const val IPV4_UDP_OVERHEAD_BYTES = 28

    /** Returns the MTU unchanged if it is allowed, otherwise throws. */
    @JvmStatic
    fun validate(configuredMtu: Int, packetCeilingAllowed: Boolean): Int {
        // Any other value throws IllegalArgumentException, and so does the ceiling when it is not
        // permitted.
        require(configuredMtu == BASELINE_MTU || (packetCeilingAllowed && configuredMtu == PACKET_CEILING_MTU)) {
            "TUN MTU $configuredMtu is not allowed for ${if (packetCeilingAllowed) "a packet-ceiling build" else "a baseline build"}"
        }
        return configuredMtu
    }

    @JvmStatic
    fun effective(configuredMtu: Int, ceilingAllowed: Boolean, ceilingApplied: Boolean): Int {
        validate(configuredMtu, ceilingAllowed)
        // Validation runs even when the ceiling is not applied, so a disallowed configured value
        // still throws before the baseline is returned.
        return if (ceilingApplied) configuredMtu else BASELINE_MTU
    }

    @JvmStatic fun maxIpv4UdpPayload(mtu: Int): Int {
        require(mtu > IPV4_UDP_OVERHEAD_BYTES) { "TUN MTU is too small for IPv4/UDP" }
        // Subtracts the 28 bytes of IPv4 and UDP headers: 1500 gives 1472, and 1160 gives 1132.
        return mtu - IPV4_UDP_OVERHEAD_BYTES
    }

    @JvmStatic fun marker(mtu: Int): String {
        val policy = when (mtu) {
            BASELINE_MTU -> "baseline"
            PACKET_CEILING_MTU -> "single_value_packet_ceiling"
            else -> throw IllegalArgumentException("TUN MTU $mtu has no declared policy marker")
        }
        return "VPNR_TUN_MTU_CONFIG mtu=$mtu max_ipv4_udp_payload=${maxIpv4UdpPayload(mtu)} " +
            "gate48_delivered_ceiling=$GATE48_DELIVERED_CEILING_BYTES policy=$policy"
    }
}
