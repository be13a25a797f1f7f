/*
 * Times a TCP ping to one server, returning the server with the elapsed wall-clock milliseconds,
 * or null when the ping fails.
 */
package com.soltanex

class ReachableServerProbe(private val activity: MainActivity, private val server: VpnServerInfo, private val timeout: Int) {
    suspend fun probe(): Pair<VpnServerInfo, Long>? {
        val start = System.currentTimeMillis()
        return if (activity.tcpPingServer(server.host, server.port, timeout)) server to (System.currentTimeMillis() - start) else null
    }
}
