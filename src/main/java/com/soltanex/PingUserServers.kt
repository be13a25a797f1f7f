/*
 * Pings all user servers in parallel, each through pingUserServer, and returns the results in the
 * same order as the input list.
 */
package com.soltanex

import com.soltanex.MainActivity.PingResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MainActivity.pingUserServers(userServers: List<ServerInfo>): List<PingResult> =
    coroutineScope {
        // awaitAll fails fast, so the first failing ping cancels the remaining ones.
        userServers.map { server ->
            async { pingUserServer(server) }
        }.awaitAll()
    }
