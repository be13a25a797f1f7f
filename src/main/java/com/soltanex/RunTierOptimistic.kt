/*
 * Starts one connection tier optimistically and hands off to the cascade if that tier fails. It
 * cancels the previous job and stops running VPN services. On Wi-Fi it then starts the Hysteria
 * server with the lowest TCP ping; otherwise it starts the first submarine server. After each
 * suspension it aborts, clearing isConnecting, if the coroutine was cancelled, this activity is no
 * longer controller, or the user no longer wants the VPN on. awaitServiceCommit then decides the
 * outcome. A failed start or an unconfirmed commit schedules startCascade 300 ms later on the IO
 * dispatcher.
 */
package com.soltanex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Подключает лучший доступный тир; итог определяется подтверждением
 * сервиса, при неудаче запускается каскад-фолбэк.
 */
internal suspend fun MainActivity.runTierOptimistic(
    prevJob: Job?,
    onWifi: Boolean,
    hys: List<ServerInfo>,
    autoSubs: List<SubmarineServer>,
    reason: String
) {
    // Exceptions from cancelling or joining the previous job are ignored, and the new run
    // continues regardless.
    try { prevJob?.cancelAndJoin() } catch (_: Exception) {}
    if (!currentCoroutineContext().isActive || !isCurrentController() || !PrefsManager.vpnUserWantsOn) { isConnecting = false; return }

    // Гасим предыдущий канал перед стартом нового тира.
    stopVpnServices()
    // The pause between stopping services and starting the new tier is followed by the same guard,
    // because user intent or controller ownership may change during it.
    delay(400L)
    if (!currentCoroutineContext().isActive || !isCurrentController() || !PrefsManager.vpnUserWantsOn) { isConnecting = false; return }

    // Старт лучшего тира; подтверждение — ниже, по состоянию сервиса.
    var started = false
    if (onWifi) {
        // Wi-Fi: лучший HY по live-пингу (минимальная задержка первой).
        data class Pinged(val server: ServerInfo, val rtt: Long)
        // coroutineScope waits until every ping has finished before ranking.
        val ranked = coroutineScope {
            hys.map { s ->
                async {
                    val hyPeer = DirectEndpointPolicy.hysteria(
                        s.host, s.sni, s.port, s.ip,
                    ).routeOrNull()
                    Pinged(s, measureTcpPing(
                        hyPeer?.dial ?: s.host, s.port, 2000,
                    ))
                }
            }.awaitAll()
        }
        // Negative rtt values count as failed pings; for rtts 120, -1 and 80, the 80 ms server
        // wins. If every ping fails, the first server is used, and first() throws when hys is
        // empty.
        val best = ranked
            .filter { it.rtt >= 0L }
            .minByOrNull { it.rtt }
            ?.server
            ?: hys.first()
        startHysteriaInline(best)
        currentMode = MainActivity.ConnectionMode.HYSTERIA
        setCurrentServerInfo(best)
        PrefsManager.activeServerName = best.name
        PrefsManager.lastCascadeStep = "hysteria"
        updateServiceNotification("⚡ Hysteria")
        started = true
    } else {
        // Only the first submarine server is tried; an empty list or a false start result leaves
        // started false.
        autoSubs.firstOrNull()?.let { sub ->
            if (startSubmarineInline(sub)) {
                currentMode = MainActivity.ConnectionMode.SUBMARINE
                currentSubmarineIsH3 = false
                setCurrentServerInfo(null)
                PrefsManager.activeServerName = sub.name
                PrefsManager.lastCascadeStep = "submarine_h2"
                started = true
            }
        }
    }
    if (!currentCoroutineContext().isActive || !isCurrentController() || !PrefsManager.vpnUserWantsOn) { isConnecting = false; return }
    if (!started) {
        // Тир не стартовал — отложенно запускаем каскад.
        VpnLogger.w("connectTierOptimistic($reason): старт тира не удался → каскад-фолбэк")
        isConnecting = false
        // The new scope is not tied to this coroutine, so the delayed cascade still runs after
        // this function returns; it rechecks controller, user intent and whether a cascade is
        // already running.
        CoroutineScope(Dispatchers.IO).launch {
            delay(300L)
            if (isCurrentController() && PrefsManager.vpnUserWantsOn && !cascadeRunning()) {
                startCascade(reason = "tier-fail")
            }
        }
        return
    }
    PrefsManager.lastCascadeStepAt = System.currentTimeMillis()
    val committed = awaitServiceCommit()
    isConnecting = false
    when (committed) {
        ServiceCommitWaitPolicy.Decision.COMMITTED -> {
            isVpnConnected = false
            isConnected = true
            updateUI(true)
            startStatsUpdate()
            startHealthProbing()
            VpnTileService.requestUpdate(this)
            VpnLogger.i("connectTier($reason): service-verified ${currentMode.name}")
        }
        ServiceCommitWaitPolicy.Decision.HELD -> {
            VpnLogger.w("connectTier($reason): сервис держит WAITING_PHYSICAL → наблюдаем, каскад НЕ стартуем")
            updateUI(connecting = true)
        }
        else -> {
            VpnLogger.w("connectTier($reason): сервис не подтвердил кандидата → каскад-фолбэк")
            isVpnConnected = false
            isConnected = false
            updateUI(connecting = false)
            CoroutineScope(Dispatchers.IO).launch {
                delay(300L)
                if (isCurrentController() && PrefsManager.vpnUserWantsOn && !cascadeRunning()) {
                    startCascade(reason = "tier-unverified")
                }
            }
        }
    }
}
