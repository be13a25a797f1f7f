/*
 * Replaces the activity's allServers with the given list in one assignment.
 */
package com.soltanex

private fun MainActivity.storeAllServers(servers: List<ServerInfo>) {
        allServers = servers
}
