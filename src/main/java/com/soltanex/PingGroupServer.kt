/*
 * Pings one server through measureTcpPing with the fixed value 2000, then wraps the measured ping
 * in a PingResult tagged with the group's name.
 */
package com.soltanex

import com.soltanex.MainActivity.CascadeGroup
import com.soltanex.MainActivity.PingResult

internal suspend fun MainActivity.pingGroupServer(server: ServerInfo, group: CascadeGroup): PingResult {
    val ping = measureTcpPing(server.host, server.port, 2000)
    return PingResult(server, ping, group.name)
}
