/*
 * Measures a TCP ping to one host and port, then on the main thread writes the result into one
 * entry of a picker dialog's label list and refreshes that list's adapter.
 */
package com.soltanex

import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServerPingTask(
    private val activity: MainActivity,
    private val pingHost: String,
    private val pingPort: Int,
    private val dialog: AlertDialog,
    private val labels: Array<String>,
    private val idx: Int,
    // label of the picker item this ping belongs to
    private val itemLabel: String,
    private val listView: ListView
) {
    suspend fun run() {
        // The measurement runs in the caller's coroutine context; only the UI update below is
        // moved to Dispatchers.Main.
        val ping = activity.measureTcpPing(pingHost, pingPort)
        withContext(Dispatchers.Main) {
            // Skips the update if the dialog was closed while the ping was running.
            if (!dialog.isShowing) return@withContext
            // A negative result counts as a failure and shows ✕; for example, 42 becomes "42мс".
            val pingStr = if (ping >= 0) "${ping}мс" else "✕"
            // For example, a label "EU" with a ping of 42 becomes "EU  42мс" at position idx.
            labels[idx] = "$itemLabel  $pingStr"
            // The refresh runs only when the adapter is an ArrayAdapter, and any exception it
            // throws is swallowed.
            try { (listView.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged() } catch (e: Exception) {}
        }
    }
}
