/*
 * Pings all servers concurrently through the given activity's pingServerAndPair and returns the
 * pairs in input order.
 */
package com.soltanex

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.connectAutoSelectResults(servers: List<ServerInfo>, activity: MainActivity): List<Pair<ServerInfo, Long>> = coroutineScope {
    servers.map { info -> async { activity.pingServerAndPair(info) } }.awaitAll()
}
