/*
 * Measures one server's TCP ping through the activity with a fixed timeout of 3000.
 */
package com.soltanex

class ServerPingProbe(private val activity: MainActivity, private val server: ServerInfo) {
    suspend fun ping(): Long = activity.measureTcpPing(server.host, server.port, 3000)
}
