/*
 * Concurrent counterpart of pingLabelledServer that launches one async ping per server inside
 * coroutineScope and awaits them all, keeping input order.
 */
package com.soltanex

import com.soltanex.MainActivity.PingResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.pingLabelledServers(
    servers: List<ServerInfo>,
    label: String
): List<PingResult> = coroutineScope {
    // Every result carries the same label, and empty input returns an empty list.
    servers.map { server ->
        async { pingLabelledServer(server, label) }
    }.awaitAll()
}
