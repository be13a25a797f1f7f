/*
 * Moves the connection to the given server by sending MyVpnService a fixed chain of intents: stop
 * HEV, stop Xray, start VPN, start Xray, start HEV, each followed by a fixed pause. Connectivity
 * is then verified on the IO dispatcher. On success the activity records the server and mode,
 * resets its probe and switch counters, starts health probing and sends a heartbeat; on failure
 * the server is quarantined and a replacement is tried, falling back to a full cascade.
 */
package com.soltanex

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun tryFastSwitch(activity: MainActivity, server: ServerInfo) {
        // Очистка предыдущего блока
        val stopHevIntent = Intent(activity, MyVpnService::class.java).apply {
            action = "com.soltanex.STOP_HEV"
        }
        activity.startService(stopHevIntent)
        // The pauses are fixed waits; nothing here confirms a service step finished before the
        // next intent is sent.
        delay(300)

        val stopXrayIntent = Intent(activity, MyVpnService::class.java).apply {
            action = "com.soltanex.STOP_XRAY"
        }
        activity.startService(stopXrayIntent)
        delay(500)

        // Новый блок: старт VPN/Reality
        val vpnIntent = Intent(activity, MyVpnService::class.java).apply {
            action = "com.soltanex.START_VPN"
            // Only the "reality" transport sends server parameters, with null ip, pbk and sid sent
            // as empty strings; any other transport sends just vpn_mode=false.
            if (server.transport == "reality") {
                putExtra("vpn_mode", true)
                putExtra("vpn_host", server.host)
                putExtra("vpn_ip", server.ip ?: "")
                putExtra("vpn_port", server.port)
                putExtra("vpn_sni", server.sni)
                putExtra("vpn_pbk", server.pbk ?: "")
                putExtra("vpn_sid", server.sid ?: "")
                putExtra("vpn_personal_vless", server.personalVless)
                putExtra("vpn_personal_vless_profile", server.personalVlessProfile)
            } else {
                putExtra("vpn_mode", false)
            }
        }
        activity.startActivityOwnedService(vpnIntent)
        delay(500)

        // Старт Xray с теми же параметрами сервера
        val startXray = Intent(activity, MyVpnService::class.java).apply {
            action = "com.soltanex.START_XRAY"
            // Same extras as the VPN intent, so a change to one block must be copied to the other.
            if (server.transport == "reality") {
                putExtra("vpn_mode", true)
                putExtra("vpn_host", server.host)
                putExtra("vpn_ip", server.ip ?: "")
                putExtra("vpn_port", server.port)
                putExtra("vpn_sni", server.sni)
                putExtra("vpn_pbk", server.pbk ?: "")
                putExtra("vpn_sid", server.sid ?: "")
                putExtra("vpn_personal_vless", server.personalVless)
                putExtra("vpn_personal_vless_profile", server.personalVlessProfile)
            } else {
                putExtra("vpn_mode", false)
            }
        }
        activity.startActivityOwnedService(startXray)
        delay(1000)

            val startHev = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_HEV"
            }
            activity.startActivityOwnedService(startHev)
            delay(500)

        // Проверка связи
        val ok = withContext(Dispatchers.IO) { activity.verifySwitchConnectivity() }
        if (ok) {
            // Both checks must hold: a "reality" server of type "x5" gives isVpn false, so it is
            // recorded as XHTTP mode with isVpnConnected false.
            val isVpn = server.transport == "reality" && server.type == "vpn"
            activity.currentMode = if (isVpn) MainActivity.ConnectionMode.VPN_REALITY else MainActivity.ConnectionMode.XHTTP
            activity.isVpnConnected = isVpn
            activity.isConnected = true
            activity.isAutoSwitching = false
            // Явно заполняем currentServerInfo
            activity.setCurrentServerInfo(server)
            val finalName = if (isVpn) "VPN подключено" else server.name
            activity.updateServiceNotification(finalName)
            activity.updateUI(true)
            // Counters are zeroed before startHealthProbing so probing of the new server begins
            // with no carried-over failures.
            activity.consecutiveProbeFailures = 0
            activity.consecutiveDegradedProbes = 0
            activity.lastProbeRx = 0L; activity.lastProbeTx = 0L
            activity.consecutiveFailedSwitches = 0
            // Запускаем health-probing сразу
            activity.startHealthProbing()
            // Режим heartbeat: xhttp-транспорт → "xhttp", x5 → "x5_reality", иначе "reality"
            val mode = when {
                // Transport is checked first: an "xhttp" server of type "x5" still sends "xhttp".
                server.transport == "xhttp" -> "xhttp"
                server.type == "x5" -> "x5_reality"
                else -> "reality"
            }
            activity.sendHeartbeat(mode, server.uid)
            VpnLogger.i("fastSwitchToServer: done, verified on ${server.name}")
            return
        }

        // Verification failed — этот сервер сломан, пробуем следующий
        VpnLogger.w("fastSwitchToServer: verification FAILED for ${server.name}")
        activity.isAutoSwitching = false
        // The failed server is quarantined before the search for a replacement begins.
        activity.quarantineCandidate(server.uid, "fast_switch_verify")
        val next = withContext(Dispatchers.IO) {
            activity.findWorkingServer(3000)
        }
        if (next != null) {
            VpnLogger.i("fastSwitchToServer: trying next → ${next.name}")
            // Returns right after handing off, so the cascade below runs only when no replacement
            // was found.
            activity.fastSwitchToServer(next)
            return
        }
        // VPN/x5 кандидаты исчерпаны — сбрасываем failedServerUids и запускаем полный каскад
        VpnLogger.w("fastSwitchToServer: VPN/x5 exhausted, falling through to full cascade")
        // Failed uids are cleared and services stopped, with a pause, before the cascade starts.
        activity.failedServerUids.clear()
        activity.stopVpnServices()
        delay(500)
        activity.startCascade(reason = "fastswitch-exhausted")

}
