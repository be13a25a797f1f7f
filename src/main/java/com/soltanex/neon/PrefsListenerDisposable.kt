package com.soltanex.neon

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

/**
 * Unregisters the listener when the effect leaves composition or its keys change.
 */
private class PrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
