package com.soltanex.neon

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

/**
 * Same as PrefsListenerDisposer: dispose unregisters the listener instance passed in here.
 */
private class PrefsListenerDisposerB(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
