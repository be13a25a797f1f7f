package com.soltanex

/** Normalized facts about one physical network, used for ownership routing. */
data class PhysicalNetworkInfo(
    val id: Long,
    val identity: String,
    val transport: Transport = Transport.OTHER,
    val vpn: Boolean = false,
    val internet: Boolean = true,
    val validated: Boolean = false,
    val active: Boolean = false,
) {
    /**
     * OTHER is the default when the caller gives no transport.
     */
    enum class Transport { WIFI, CELLULAR, ETHERNET, OTHER }

    /** A non-VPN network that has internet capability. */
    val usablePhysical: Boolean get() = !vpn && internet
}
