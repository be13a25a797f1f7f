/*
 * Finds the fastest reachable server by probing each group's servers concurrently as async jobs in
 * the caller's scope, and returns null with a warning when none answer.
 */
package com.soltanex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class WorkingServerSearch(
    private val vpnGroup: List<ServerInfo>,
    private val x5Reality: List<ServerInfo>,
    private val x5Xhttp: List<ServerInfo>,
    private val activity: MainActivity,
    private val timeout: Int
) {
    suspend fun search(scope: CoroutineScope): ServerInfo? {
        // Groups are tried in order; the first group with a reachable server wins
        for ((group, label) in listOf(vpnGroup to "VPN", x5Reality to "x5 Reality", x5Xhttp to "x5 XHTTP")) {
            if (group.isEmpty()) continue
            // Every probe is awaited before sorting, so a group takes as long as its slowest
            // probe; unreachable servers drop out as null, and equal times keep list order since
            // sortedBy is stable.
            val best = group.map { server ->
                scope.async { WorkingServerProbe(activity, server, timeout).probe() }
            }.mapNotNull { it.await() }.sortedBy { it.second }.firstOrNull()
            if (best != null) {
                VpnLogger.i("findWorkingServer: ${label} ${best.first.name} fastest (${best.second}ms)")
                return best.first
            }
            VpnLogger.d("findWorkingServer: all $label unreachable")
        }
        VpnLogger.w("findWorkingServer: no servers reachable")
        return null
    }
}
