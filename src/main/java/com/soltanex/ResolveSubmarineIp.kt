/*
 * Resolves the domain to an IP address string in up to three DNS attempts. It logs each failure
 * and waits 400 ms before retrying, and returns null if every attempt fails.
 */
package com.soltanex

import java.net.InetAddress

fun resolveSubmarineIp(submarineDomain: String): String? {
    var submarineIp: String? = null
    for (attempt in 1..3) {
        try {
            submarineIp = InetAddress.getByName(submarineDomain).hostAddress
            if (submarineIp != null) break
        } catch (e: Exception) {
            VpnLogger.w("startNewSubmarineVpn: DNS attempt $attempt failed: ${e.message}")
            if (attempt < 3) Thread.sleep(400)
        }
    }
    return submarineIp
}
