/*
 * Replaces the activity's vpnServers with the given list in one assignment.
 */
package com.soltanex

private fun MainActivity.storeVpnServers(servers: List<VpnServerInfo>) {
        vpnServers = servers
}
