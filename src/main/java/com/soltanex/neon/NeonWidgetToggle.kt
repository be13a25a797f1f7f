package com.soltanex.neon

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.updateAll
import com.soltanex.MyVpnService
import com.soltanex.PrefsManager

/**
 * Action быстрого toggle в виджете: стартует/стопит VPN, дальше просит виджет перерисоваться.
 */
class NeonWidgetToggle : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Prefs must be initialised before isLinked, deviceUuid and selectedServerUid are read
        // below.
        PrefsManager.init(context)
        // An exception counts as stopped, so the tap tries to connect.
        val running = runCatching { MyVpnService.isRunning() }.getOrDefault(false)
        if (running) {
            Intent(context, MyVpnService::class.java).apply {
                action = "com.soltanex.STOP_VPN"
                putExtra("keep_bunker_turn", MyVpnService.isBunkerMode())
                putExtra("user_stop", true)
                putExtra("stop_source", "widget")
            }.also { context.startService(it) }
        } else {
            // Quick connect needs VPN permission already granted (prepare returns null), a linked
            // device with a non-empty UUID, a server other than "bunker" and a subscription that
            // allows a connect. Otherwise the activity opens.
            val canQuick = VpnService.prepare(context) == null &&
                    PrefsManager.isLinked && PrefsManager.deviceUuid.isNotEmpty() &&
                    PrefsManager.selectedServerUid != "bunker" &&
                    SubscriptionDisplay.canConnect(PrefsManager.expiresAt, PrefsManager.remainingGb, System.currentTimeMillis(), false)
            if (canQuick) {
                Intent(context, MyVpnService::class.java).apply {
                    action = "com.soltanex.QUICK_CONNECT"
                }.also { context.startForegroundService(it) }
            } else {
                // нужен UI — открываем Neon, дальше юзер сам
                context.startActivity(
                    Intent(context, NeonActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        // The redraw runs after every branch and reads isRunning() again.
        NeonWidget().updateAll(context)
    }
}
