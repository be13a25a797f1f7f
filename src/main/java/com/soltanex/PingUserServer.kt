/*
 * Pings a single server with the fixed value 2000 and labels the PingResult with the constant
 * "user".
 */
package com.soltanex

import com.soltanex.MainActivity.PingResult

internal suspend fun MainActivity.pingUserServer(server: ServerInfo): PingResult {
    val ping = measureTcpPing(server.host, server.port, 2000)
    return PingResult(server, ping, "user")
}
