/*
 * Keeps the pending-bind state in two places: Compose state for the UI and PrefsManager for
 * persistence. begin writes both places, complete and cancel clear both, and restore rebuilds the
 * UI values from prefs. The two mark calls change only status.
 */
package com.soltanex.neon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.soltanex.PrefsManager

/**
 * App-visible bind flow status.
 */
object NeonBindStatus {
    var pending by mutableStateOf(false)
    var method by mutableStateOf("")
        private set
    var status by mutableStateOf("")
        private set

    fun restore() {
        // A linked device or a stored QR-код method drops any saved pending flag instead of
        // restoring it, so a pending QR bind is never restored.
        if (PrefsManager.isLinked || PrefsManager.bindPendingMethod == "QR-код") {
            PrefsManager.clearBindPending()
            pending = false
            method = ""
            status = ""
            return
        }
        pending = PrefsManager.bindPending
        method = if (pending) PrefsManager.bindPendingMethod else ""
        status = if (pending) "Ожидание подтверждения" else ""
    }

    fun begin(bindingMethod: String) {
        PrefsManager.bindPending = true
        PrefsManager.bindPendingMethod = bindingMethod
        PrefsManager.bindPendingStartedAt = System.currentTimeMillis()
        pending = true
        method = bindingMethod
        status = "Ожидание подтверждения"
    }

    fun markChecking() {
        // Both mark methods change status only while pending, so a late check after complete or
        // cancel can't bring the text back.
        if (pending) status = "Проверяем подтверждение…"
    }

    fun markWaiting() {
        if (pending) status = "Ожидание подтверждения"
    }

    fun complete() {
        PrefsManager.clearBindPending()
        pending = false
        method = ""
        status = ""
    }

    fun cancel() {
        PrefsManager.clearBindPending()
        pending = false
        method = ""
        status = ""
    }
}
