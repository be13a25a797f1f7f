package com.soltanex

// Pairs the server with its TCP ping, measured with a 2500 ms timeout.
@Suppress("UnusedReceiverParameter")
internal suspend fun MainActivity.pingServerAndPair(info: ServerInfo): Pair<ServerInfo, Long> {
    val ping = measureTcpPing(info.host, info.port, 2500)
    // The pair keeps each measured ping tied to its server for later comparison.
    return info to ping
}
