package com.soltanex

/**
 * Категории сетевого состояния: без VPN, свой VPN, чужой VPN.
 */
enum class ApiNetworkMode(val marker: String) {
    /**
     * Each marker is the lowercase form of its constant's name.
     */
    NO_VPN("no_vpn"),
    OWN_VPN("own_vpn"),
    FOREIGN_VPN("foreign_vpn"),
}
