/*
 * Starts a ping for each pickable server row, taking its address from submarine servers first and
 * from the connection server list second.
 */
package com.soltanex

import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun showServerPickerLoop(
    scope: CoroutineScope, items: List<PickerItem>, activity: MainActivity,
    servers: List<ServerInfo>, dialog: AlertDialog, labels: Array<String>, listView: ListView
) {
    for ((i, item) in items.withIndex()) {
        // Headers and the bunker entry get no ping.
        if (item.isHeader || item.uid == "bunker") continue
        val sub = activity.submarineServers.find { it.uid == item.uid }
        val host: String
        val port: Int
        if (sub != null) {
            // Submarine entries always use their domain on port 443.
            host = sub.domain; port = 443
        } else {
            // Rows that match neither list are skipped.
            val connServer = servers.find { it.uid == item.uid } ?: continue
            host = connServer.host; port = connServer.port
        }
        // The loop starts each ping without waiting for it, and passes the row index i along.
        scope.launch { pingPickerItem(activity, host, port, dialog, labels, i, item, listView) }
    }
}
