/*
 * Wraps one shared ManualTerminalAlertStore, wiring it to the elapsed-realtime clock, warning logs
 * and a Compose state that mirrors each receipt the store emits through its sink. Every call
 * passes straight to the store. pending reads the store directly, while observed reads the Compose
 * copy, so UI code that must recompose should read observed. canShowNow collects three preferences
 * itself and substitutes a fixed fallback for any read that throws.
 */
package com.soltanex.neon

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.soltanex.PrefsManager
import com.soltanex.VpnLogger

object NeonManualTerminal {

    /**
     * Compose-observable copy of the receipt, written only through the store's sink
     * so the UI recomposes on every change.
     */
    private var uiState by mutableStateOf<ManualTerminalReceipt?>(null)

    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
     * store's timings stay monotonic.
     */
    private val core = ManualTerminalAlertStore(
        clock = { SystemClock.elapsedRealtime() },
        log = { line -> VpnLogger.w(line) },
        sink = { r -> uiState = r },
    )

    val pending: ManualTerminalReceipt? get() = core.pending

    val observed: ManualTerminalReceipt? get() = uiState

    fun currentEpisode(): Long = core.currentEpisode()

    fun beginUserIntent(reason: String): Long = core.beginUserIntent(reason)

    fun record(serverUid: String, serverName: String, reason: String): Boolean =
        core.record(serverUid, serverName, reason)

    fun clear(reason: String): Boolean = core.clear(reason)

    fun resetStreak() = core.resetStreak()

    fun onSelectedServerChanged(newUid: String): Boolean =
        core.onSelectedServerChanged(newUid)

    fun dropIfNotShowable(receipt: ManualTerminalReceipt, reason: String): Boolean =
        core.dropIfNotShowable(receipt, reason)

    fun canShowNow(): Boolean = core.canShowNow(
        try {
            PrefsManager.selectedServerUid
        } catch (_: Throwable) {
            ""
        },
        try {
            // Negated, so the store receives true only when automatic server selection is off.
            !PrefsManager.autoSelectServer
        } catch (_: Throwable) {
            false
        },
        try {
            PrefsManager.vpnUserWantsOn
        } catch (_: Throwable) {
            false
        },
    )
}
