/*
 * Pings every server of one group concurrently, launching one async child per server, and returns
 * the PingResults in the input list's order.
 */
package com.soltanex

import com.soltanex.MainActivity.CascadeGroup
import com.soltanex.MainActivity.PingResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.pingGroupServers(
    groupServers: List<ServerInfo>,
    group: CascadeGroup
): List<PingResult> = coroutineScope {
    // coroutineScope waits for all children, so if one ping throws, its siblings are cancelled and
    // the exception propagates; an empty list gives an empty result.
    groupServers.map { server ->
        async { pingGroupServer(server, group) }
    }.awaitAll()
}
