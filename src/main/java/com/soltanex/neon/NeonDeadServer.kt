/*
 * Exposes the dead-server alert logic to Compose. It builds one DeadServerAlertStore wired to the
 * VPN service, PrefsManager, the monotonic clock and VpnLogger, and forwards every public call to
 * it. The store reports alert changes through a callback that fills a Compose-observable field, so
 * UI code reads observed while other code reads pending straight from the store.
 */
package com.soltanex.neon

import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.soltanex.MyVpnService
import com.soltanex.PrefsManager
import com.soltanex.VpnLogger

/** UI-facing wrapper around DeadServerAlertStore. */
object NeonDeadServer {

    /**
     * Written only by the store's callback; because it is mutableStateOf, each write recomposes
     * readers of observed.
     */
    private var uiState: DeadServerAlert? by mutableStateOf(null)

    private val core = DeadServerAlertStore(
        {
            // Snapshot supplier: if a service call throws, the generation falls back to -1L and
            // the server key to an empty string instead of failing.
            DeadServerRuntimeSnapshot(
                MyVpnService.isRunning(),
                runCatching { MyVpnService.activeRuntimeGeneration() }.getOrDefault(-1L),
                runCatching { MyVpnService.activeServerKey() }.getOrDefault(""),
            )
        },
        object : DeadServerDismissals {
            override fun persisted(): Set<String> = PrefsManager.dismissedDeadServerAlerts
            override fun persist(key: String) {
                // Adds the key to the persisted set, so dismissing the same key twice leaves it
                // unchanged.
                PrefsManager.dismissedDeadServerAlerts = PrefsManager.dismissedDeadServerAlerts + key
            }
        },
        { SystemClock.elapsedRealtime() },
        { line -> VpnLogger.w(line) },
        { uiState = it }
    )

    val pending: DeadServerAlert? get() = core.pending
    val observed: DeadServerAlert? get() = uiState

    fun raise(alert: DeadServerAlert, cls: String, streak: Int) {
        core.raise(alert, cls, streak)
    }

    fun clear(reason: String = "ui") {
        core.clear(reason)
    }

    fun onHealthy(key: String, curGen: Long) {
        core.onHealthy(key, curGen)
    }

    fun onGenerationAdvanced(newGeneration: Long, reason: String) {
        core.onGenerationAdvanced(newGeneration, reason)
    }

    fun dropAll(reason: String) {
        core.dropAll(reason)
    }

    fun dismiss(alert: DeadServerAlert) {
        core.dismiss(alert)
    }

    fun onShown(alert: DeadServerAlert, curGen: Long) {
        core.onShown(alert, curGen)
    }

    fun dropIfNotShowable(alert: DeadServerAlert, curGen: Long, reason: String) {
        core.dropIfNotShowable(alert, curGen, reason)
    }

    fun canShowNow(alert: DeadServerAlert?): Boolean = core.canShowNow(alert)
}
