/*
 * Holds one connection profile's settings as plain values, with network defaulting to "xhttp" and
 * the personal VLESS fields to empty or false.
 */
package com.soltanex

/** A typed XHTTP profile; [endpoint] is "host:port". */
data class TypedXhttpProfile(
    val uid: String,
    val host: String,
    val port: Int,
    val sni: String,
    val path: String,
    val security: String,
    val pbk: String,
    val sid: String,
    val mode: String,
    val extraJson: String,
    val ip: String,
    val network: String = "xhttp",
    val wsHost: String = "",
    val personalVless: Boolean = false,
    val personalVlessProfile: String = "",
) {
    /**
     * Recomputed on each read, so host "a.b" with port 443 gives "a.b:443".
     */
    val endpoint: String get() = "$host:$port"
}
