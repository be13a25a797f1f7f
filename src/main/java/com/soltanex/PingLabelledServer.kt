/*
 * Pings one server with the fixed value 2500, higher than the 2000 used by the other pings, and
 * tags the PingResult with the caller's label.
 */
package com.soltanex

import com.soltanex.MainActivity.PingResult

internal suspend fun MainActivity.pingLabelledServer(
    server: ServerInfo,
    label: String
): PingResult {
    val ping = measureTcpPing(server.host, server.port, 2500)
    return PingResult(server, ping, label)
}
