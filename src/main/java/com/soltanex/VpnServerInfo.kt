/*
 * Holds one server's connection parameters, plus an optional personal VLESS flag and profile.
 */
package com.soltanex

data class VpnServerInfo(
    val name: String,
    val host: String,
    val port: Int,
    val sni: String,
    val pbk: String,
    val sid: String,
    val personalVless: Boolean = false,
    val personalVlessProfile: String = ""
)
