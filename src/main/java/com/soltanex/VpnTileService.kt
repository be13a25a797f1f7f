/*
 * Runs a Quick Settings tile that turns the VPN on or off. A click while MyVpnService is running
 * sends it a stop request and shows the tile as off at once. Otherwise the click either
 * quick-starts the service or opens MainActivity when a check fails. onStartListening redraws the
 * tile from the service's running state. Other code calls requestUpdate to get that redraw and to
 * refresh the home-screen widget.
 */
package com.soltanex

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.soltanex.neon.NeonWidget

  /**
  * Быстрый переключатель VPN в шторке уведомлений.
  *
  * • Если VPN выключен — подключаем текущий сервер.
  *   Если выбран сервер bunker, нет согласия на VPN или привязки устройства — открываем приложение.
  * • Если VPN включен — выключаем VPN.
  */
class VpnTileService : TileService() {

    /**
     * Called each time the tile becomes visible, so the tile shows the current service state
     * instead of the last one drawn.
     */
    override fun onStartListening() {
        PrefsManager.init(this)
        updateTile()
    }

    override fun onClick() {
        // Must come before the reads of selectedServerUid, isLinked and deviceUuid below.
        PrefsManager.init(this)

        // Only a diagnostic line; any exception from it is dropped so the click still gets
        // handled.
        try {
            val isRunning = MyVpnService.isRunning()
            val uid = PrefsManager.selectedServerUid
            val linked = PrefsManager.isLinked
            VpnLogger.i("VpnTileService.onClick: running=$isRunning, uid=$uid, linked=$linked")
        } catch (_: Exception) { }

        if (MyVpnService.isRunning()) {
            val svcIntent = Intent(this, MyVpnService::class.java).apply {
                action = "com.soltanex.STOP_VPN"
                // The extras tell the service that the user stopped it from the tile, and whether
                // bunker mode was active at that moment.
                putExtra("keep_bunker_turn", MyVpnService.isBunkerMode())
                putExtra("user_stop", true)
                putExtra("stop_source", "tile")
            }
            startService(svcIntent)

            // qsTile can be null when the tile is not bound; the tile is set to off before the
            // service confirms the stop.
            qsTile?.let { tile ->
                tile.state = Tile.STATE_INACTIVE
                tile.label = AppBrand.name(this)
                setSubtitleCompat(tile, "Выкл")
                tile.updateTile()
            }
            return
        }

        // Returns null only when VPN consent is already granted; otherwise a consent screen is
        // needed, which the tile cannot show.
        val needConsent = VpnService.prepare(this)
        val currentUid = PrefsManager.selectedServerUid
        // Example: uid "bunker" makes requiresMainActivityChoice true, so the app opens even for a
        // linked device with consent.
        val wantsBunker = currentUid == "bunker"
        val hasDevice = PrefsManager.deviceUuid.isNotEmpty()
        // An expired, 0 GB subscription goes to MainActivity, which refuses it with its message.
        val requiresMainActivityChoice = wantsBunker || !com.soltanex.neon.SubscriptionDisplay.canConnect(
            PrefsManager.expiresAt, PrefsManager.remainingGb, System.currentTimeMillis(), false)

        // Quick connect needs consent, a linked account, a non-empty device UUID, a non-bunker
        // server and a subscription that allows a connect. Otherwise the app opens.
        val canQuickConnect = needConsent == null && PrefsManager.isLinked && hasDevice && !requiresMainActivityChoice
        if (!canQuickConnect) {
            val openApp = Intent(this, MainActivity::class.java).apply {
                action = "com.soltanex.TOGGLE_VPN"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            try {
                // From API 34 the activity is launched through a PendingIntent with
                // startActivityAndCollapse; older versions launch the Intent directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val pi = PendingIntent.getActivity(
                        this,
                        0,
                        openApp,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    startActivityAndCollapse(pi)
                } else {
                    @Suppress("DEPRECATION")
                    startActivity(openApp)
                }
            } catch (e: Exception) {
                // If the launch throws, log it and retry a plain startActivity, ignoring a second
                // failure.
                try {
                    VpnLogger.e(
                        "VpnTileService.onClick: startActivityAndCollapse failed: " +
                            e.javaClass.simpleName + ": " + e.message
                    )
                } catch (_: Exception) { }
                try { startActivity(openApp) } catch (_: Exception) { }
            }
            return
        }

        val startIntent = Intent(this, MyVpnService::class.java).apply {
            action = "com.soltanex.QUICK_CONNECT"
        }
        // Started as a foreground service so the start is allowed from the tile.
        startForegroundService(startIntent)

        qsTile?.let { tile ->
            tile.state = Tile.STATE_ACTIVE
            tile.label = AppBrand.name(this)
            // "..." stays until the next updateTile call redraws the tile from the service state.
            setSubtitleCompat(tile, "...")
            tile.updateTile()
        }
    }

    private fun updateTile() {
        val tile = qsTile ?: return

        if (MyVpnService.isRunning()) {
            tile.state = Tile.STATE_ACTIVE
            tile.label = AppBrand.name(this)
            // When running, the subtitle shows whether the service is in VPN mode or in the other
            // mode.
            setSubtitleCompat(tile, if (MyVpnService.isVpnMode()) "VPN" else "\uD83D\uDCF6 Мобильный")
        } else {
            tile.state = Tile.STATE_INACTIVE
            tile.label = AppBrand.name(this)
            setSubtitleCompat(tile, "Выкл")
        }

        tile.updateTile()
    }

    private fun setSubtitleCompat(tile: Tile, value: CharSequence) {
        // Tile.subtitle exists only from API 29; on older versions just the state and label
        // change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = value
        }
    }

    companion object {
        fun requestUpdate(context: Context) {
            try {
                val component = ComponentName(context, VpnTileService::class.java)
                // Asks the system to bind the tile and call onStartListening. A failure is ignored
                // so the widget ping below still runs.
                TileService.requestListeningState(context, component)
            } catch (_: Exception) {
            }
            // The home-screen widget shows the same state: it redraws at the same moments.
            NeonWidget.pingAll(context)
        }
    }
}
