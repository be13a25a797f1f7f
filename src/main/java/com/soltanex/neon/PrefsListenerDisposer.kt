/*
 * Lets a Compose DisposableEffect unregister a SharedPreferences change listener when it is
 * disposed, so the listener stops firing after the effect leaves composition.
 */
package com.soltanex.neon

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

internal class PrefsListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
