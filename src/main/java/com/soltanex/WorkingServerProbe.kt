package com.soltanex

class WorkingServerProbe(private val activity: MainActivity, private val server: ServerInfo, private val timeout: Int) {
    /**
     * Returns the server paired with its round trip in ms, or null.
     */
    suspend fun probe(): Pair<ServerInfo, Long>? {
        val rtt = activity.measureTcpPing(server.host, server.port, timeout)
        // A negative ping means the server could not be reached
        return if (rtt >= 0L) server to rtt else null
    }
}
