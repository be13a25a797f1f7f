/*
 * Ends a connect attempt once the config load finishes. Success applies the accepted config, then
 * continues connecting. Failure resets the connecting flag, UI and notification, logs the reason
 * and shows a long toast.
 */
package com.soltanex

import android.widget.Toast

@Suppress("UnusedReceiverParameter")
internal fun MainActivity.applyConnectConfigResult(result: ConfigLoadResult) {
    // The gate is cleared first, whichever outcome arrived.
    configConnectGate.set(false)
    when (result) {
        is ConfigLoadResult.Success -> {
            // The config is applied before connectAccepted runs.
            applyAcceptedConfig(result.accepted)
            connectAccepted()
        }
        is ConfigLoadResult.Failure -> {
            isConnecting = false
            updateUI(false)
            updateServiceNotification("Ошибка конфигурации")
            VpnLogger.e("connect BLOCKED: ${result.reason}")
            Toast.makeText(
                this,
                "Не удалось получить список серверов — проверьте интернет и попробуйте ещё раз",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
