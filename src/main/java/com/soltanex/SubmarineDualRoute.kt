/*
 * Holds one checked endpoint: host is the SNI, port is fixed at 443.
 */
package com.soltanex

data class SubmarineDualRoute(val sni: String, val ip: String) {
    val host: String get() = sni
    val port: Int get() = 443
}
