/*
 * Lists the navigation tabs in declaration order, each with a Russian title and a drawable
 * resource id.
 */
package com.soltanex.neon

import com.soltanex.R

enum class NeonTab(val title: String, val icon: Int) {
    Vpn("VPN", R.drawable.ic_nav_vpn),
    Friends("Друзья", R.drawable.ic_nav_friends),
    Pay("Оплата", R.drawable.ic_nav_pay),
    Devices("Устройства", R.drawable.ic_devices),
    Help("Помощь", R.drawable.ic_nav_help),
}
