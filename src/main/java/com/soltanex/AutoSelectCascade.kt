/*
 * Runs one automatic connection attempt. It cancels any earlier connect job, makes sure an
 * accepted config and the VPN permission are in place, builds candidate server lists per
 * transport, then walks an ordered list of named steps until one yields a verified tunnel. execute
 * drives the loop, and runCascadeStep hands each step name either to pingAndSort plus
 * tryStandardServer for the xray-style servers, or to trySubmarine for submarine servers. Results
 * are written straight into MainActivity flags and PrefsManager, where saveCacheStep records the
 * winning step so that a later run off Wi-Fi within ten minutes can start from it. scope.isActive
 * is rechecked between stages, so a cancelled run stops early.
 */
package com.soltanex

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.widget.Toast
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Каскад авто-подключения.
 */
internal class AutoSelectCascade(
    private val prevConnectJob: Job?,
    private val activity: MainActivity,
    /** Каскад ограничен мобильными серверами. */
    private val mobileOnly: Boolean
) {
    /**
     * Must run inside a coroutine and returns early in several places. Once isConnecting has been
     * raised, the permission path keeps it raised so the permission result can resume, while the
     * bare scope-cancelled returns leave it unchanged.
     */
    suspend fun execute(scope: CoroutineScope) {
        // Waiting for the old job keeps two cascades from starting tunnels together. Any exception
        // from cancelling or joining is ignored, and the isActive check just below catches the
        // case where this coroutine itself was cancelled.
        try { prevConnectJob?.cancelAndJoin() } catch (_: Exception) {}
        if (!scope.isActive || !activity.isCurrentController()) return

        // The config already held in memory is preferred and wrapped as a Success. Only when
        // current() gives null is the repository for this hwid asked through loadCacheOnly.
        val repoStatus = ConfigRepositoryProvider.current()?.let { ConfigLoadResult.Success(it) }
            ?: ConfigRepositoryProvider.get(activity, activity.hwid).loadCacheOnly()
        if (repoStatus !is ConfigLoadResult.Success) {
            val status = repoStatus as ConfigLoadResult.Failure
            VpnLogger.e("connectAutoSelect BLOCKED: ${status.reason}")
            activity.isConnecting = false
            activity.uiStatus("Ошибка конфигурации")
            return
        }
        activity.applyAcceptedConfig(repoStatus.accepted)
        // isConnecting is raised only after a usable config is found. The failure branch above
        // clears it instead.
        activity.isConnecting = true

        activity.updateUI(connecting = true)
        activity.startPlayfulTicker()
        activity.stopStatsUpdate()

        // VPN permission check
        val prepareIntent = VpnService.prepare(activity)
        // VpnService.prepare returns null once the user has granted VPN permission. Otherwise the
        // consent screen must be launched on the UI thread, and pendingAutoConnect marks that the
        // cascade is to be restarted after the answer.
        if (prepareIntent != null) {
            activity.pendingAutoConnect = true
            activity.runOnUiThread { activity.vpnPrepareLauncher.launch(prepareIntent) }
            return
        }

        // ── FIVE-STEP CASCADE: Hysteria → Reality VPN → Submarine → Mobile Reality → Mobile XHTTP → Bunker ──
        VpnLogger.i("connectAutoSelect: starting 5-step cascade Hysteria → Reality VPN → Submarine → Mobile x5 → Bunker")

        // Ensure allServers are loaded
        if (activity.allServers.isEmpty()) {
            // Servers come first from a background load on the IO dispatcher. If that still leaves
            // the list empty, the JSON stored in prefs is parsed; an empty stored string is
            // skipped.
            activity.uiStatus("Загрузка серверов...")
            withContext(Dispatchers.IO) { activity.loadServersInBackground() }
            if (activity.allServers.isEmpty()) {
                val cachedJson = PrefsManager.allServersJson
                if (cachedJson.isNotEmpty()) {
                    activity.allServers = activity.parseAllServers(cachedJson)
                }
            }
        }

        // Both sources gave nothing, so the bunker dialog is shown without the SSL flag and no
        // step runs.
        if (activity.allServers.isEmpty()) {
            activity.isConnecting = false
            activity.updateUI()
            activity.showBunkerWithLogsDialog()
            return
        }

        // When the user has customised the selection, only servers named in their set are
        // eligible. Otherwise enabledByUser is true for every server.
        val userCustomized = PrefsManager.userAutoselectCustomized
        val userSel = if (userCustomized) activity.getUserAutoselectHosts() else emptySet<String>()
        // A server with no apps list counts as usable. A server that has a list must include
        // "vpnr".
        fun appsOk(s: ServerInfo): Boolean = s.apps?.contains("vpnr") ?: true
        // В режиме галочки сервер включён, если userSelected содержит его host:port ИЛИ uid.
        fun enabledByUser(s: ServerInfo): Boolean = !userCustomized || userSel.contains("${s.host}:${s.port}") || (s.uid != null && userSel.contains(s.uid))

        // In mobileOnly mode both non-mobile lists stay empty. Hysteria candidates need transport
        // hysteria2 and type vpn.
        val hysteriaUntested = if (mobileOnly) emptyList() else {
            activity.allServers.filter { s ->
                s.transport == "hysteria2"
                && s.type == "vpn"
                && appsOk(s)
                && enabledByUser(s)
            }
        }
        
        // Update hysteria ping targets first
        activity.hysteriaPingTargets = hysteriaUntested.map { it.host to it.port }

        val vpnRealityServers = if (mobileOnly) emptyList() else {
            activity.allServers.filter { s ->
                s.transport == "reality"
                && s.type == "vpn"
                && appsOk(s)
                && enabledByUser(s)
            }
        }

        // 0 оставшихся гигабайт → исключаем обе мобильные ступени; шаги Submarine остаются.
        val noGb = PrefsManager.remainingGb <= 0f
        // noGb empties both x5 lists whatever mobileOnly is. For example, remainingGb = 0.0 in
        // mobileOnly mode leaves the single "mobile" step with nothing to try, so the cascade ends
        // at once.
        val mobileRealityServers = if (noGb) emptyList() else {
            activity.allServers.filter { s ->
                s.type == "x5"
                && s.transport == "reality"
                && appsOk(s)
                && enabledByUser(s)
            }
        }

        val mobileXhttpServers = if (noGb) emptyList() else {
            activity.allServers.filter { s ->
                s.type == "x5"
                && s.transport == "xhttp"
                && appsOk(s)
                && enabledByUser(s)
            }
        }

        // Лог причины ухода с мобильной ступени.
        if (noGb) {
            VpnLogger.i("connectAutoSelect: 0 GB left -> x5 mobile servers excluded (need gigabytes)")
            // Тост показываем только при видимом UI.
            if (!activity.neonHeadless) {
                // A Toast has to be shown from the UI thread.
                activity.runOnUiThread {
                    Toast.makeText(activity,
                        "Гигабайты закончились — мобильные серверы выключены. Доступны VPN и подводная лодка.",
                        Toast.LENGTH_LONG).show()
                }
            }
        }

        // Both submarine switches equal !mobileOnly. The submarine steps also need hasUuidNow,
        // which requires a linked device with a non-empty deviceUuid.
        val subEnabledAuto = !mobileOnly
        val subH3Enabled = !mobileOnly
        val hasUuidNow = PrefsManager.isLinked && PrefsManager.deviceUuid.isNotEmpty()

        VpnLogger.i("connectAutoSelect: candidates hy=${hysteriaUntested.size} vpn=${vpnRealityServers.size} x5_reality=${mobileRealityServers.size} x5_xhttp=${mobileXhttpServers.size} submarine=${if (hasUuidNow) "$subEnabledAuto/$subH3Enabled" else "no-uuid"}")

        // ── КЭШИРОВАННЫЙ ШАГ (fast reconnect) ──
        // Если недавно (последние 10 мин) каскад завершился успехом на каком-то шаге и сейчас
        // не Wi-Fi — стартуем сразу с него, не перебирая вышестоящие шаги.
        // На Wi-Fi всегда идём с первого шага.
        val cachedAgeMs = System.currentTimeMillis() - PrefsManager.lastCascadeStepAt
        // The saved step is reused only off Wi-Fi and when its age lies in 0..600000 ms. For
        // example, a step saved 4 minutes ago gives an age of 240000 and is kept. A timestamp of 0
        // gives a huge age, and a timestamp in the future gives a negative one, so both fall back
        // to "".
        val cachedStep = if (!activity.isOnWifi() && cachedAgeMs in 0..(10L * 60_000L))
            PrefsManager.lastCascadeStep else ""
        // ── Порядок каскада. Имена шагов:
        //    hysteria | reality | submarine_h2 | submarine_h3 | mobile.
        val alwaysWL = PrefsManager.alwaysWhitelistMode
        // В режиме «вайт-листа» вне Wi-Fi остаются только submarine_h2 и mobile.
        val stepOrder = when {
            // mobileOnly wins over the whitelist mode. The default order has no submarine_h3, so
            // that step appears only when serverCascadeOrder lists it.
            mobileOnly -> listOf("mobile")
            alwaysWL && activity.isOnWifi() -> listOf("hysteria", "reality", "submarine_h2", "mobile")
            alwaysWL -> listOf("submarine_h2", "mobile")
            else -> (activity.serverCascadeOrder
                ?: listOf("hysteria", "reality", "submarine_h2", "mobile"))
        }
        VpnLogger.i("connectAutoSelect: cascade order = $stepOrder (alwaysWhitelist=$alwaysWL, wifi=${activity.isOnWifi()})")
        // indexOf gives -1 for "" or for a step missing from this order, and -1 is raised to 0. A
        // cached "mobile" with the default order gives index 3, which skips hysteria, reality and
        // submarine_h2.
        val cachedIdx = stepOrder.indexOf(cachedStep).coerceAtLeast(0)
        if (cachedStep.isNotEmpty() && cachedIdx > 0) {
            VpnLogger.i("connectAutoSelect: trust-cache start from step '$cachedStep' (age=${cachedAgeMs / 1000}s)")
        }
        VpnLogger.i("connectAutoSelect: cascade order = $stepOrder (start idx $cachedIdx)")

        // Steps run strictly in order. The first one that connects ends execute, because the step
        // has already committed the connected state itself.
        for (si in cachedIdx until stepOrder.size) {
            if (!scope.isActive) return
            // Transient network loss (e.g. handover): re-check once after a short delay before giving up.
            if (hasNoNetwork(activity)) {
                delay(700)
                if (!scope.isActive) return
                if (hasNoNetwork(activity)) {
                    VpnLogger.i("connectAutoSelect: физсети нет (мид-каскад, подтв. 700мс) -> тихое ожидание сети")
                    activity.isConnecting = false
                    // Recovery mode is entered instead of trying further steps that could not
                    // reach any server.
                    activity.enterRecoveryMode()
                    return
                } else {
                    VpnLogger.i("connectAutoSelect: сеть вернулась за 700мс (транзиент хендовера) -> каскад продолжаем")
                }
            }
            val connected = runCascadeStep(activity, hysteriaUntested, scope, vpnRealityServers, hasUuidNow, subEnabledAuto, subH3Enabled, mobileRealityServers, mobileXhttpServers, stepOrder[si])
            if (connected) return
        }

        if (!scope.isActive) return

        // Каскад исчерпан: сбрасываем кэш-старт, следующее включение пойдёт с первого шага.
        PrefsManager.lastCascadeStep = ""
        PrefsManager.lastCascadeStepAt = 0L
        activity.isConnecting = false
        // Сети нет — тихое ожидание сети вместо бункера.
        if (hasNoNetwork(activity)) {
            VpnLogger.i("cascade: все шаги без успеха И сети нет -> тихое ожидание сети (recovery), без бункера")
            activity.enterRecoveryMode()
            return
        }
        activity.updateUI()
        // The SSL hint is a plain substring match on the last recorded verify failure reason, and
        // it is passed to the dialog.
        val sslBlocked = activity.lastVerifyFailureReason.contains("SSLHandshake") ||
                         activity.lastVerifyFailureReason.contains("SSLProtocol")
        VpnLogger.i("cascade: all 4 steps failed (ssl=$sslBlocked), offering bunker+logs")
        activity.showBunkerWithLogsDialog(sslBlocked)
    }

    /**
     * Only a null active network counts as no network; a network that exists but has no internet
     * is not detected here.
     */
    private fun hasNoNetwork(activity: MainActivity): Boolean = run {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.activeNetwork == null
    }

    /** Ping list → drop unreachable → sort by ping. */
    private suspend fun pingAndSort(activity: MainActivity, list: List<ServerInfo>): List<ServerInfo> {
        if (list.isEmpty()) return emptyList()
        val results = withContext(Dispatchers.IO) { activity.pingServers(list) }
        results.forEach { (s, p) ->
            if (p >= 0) VpnLogger.i("cascade ping ✓ ${s.name} (${p}ms)")
            else VpnLogger.d("cascade ping ✗ ${s.name}")
        }
        return results.filter { it.second >= 0 }.sortedBy { it.second }.map { it.first }
    }

    /** Standard xray tunnel: hysteria2 / reality vpn / xhttp mobile. Returns true on success. */
    private suspend fun tryStandardServer(scope: CoroutineScope, activity: MainActivity, server: ServerInfo, stepLabel: String): Boolean {
        // Servers whose uid is in failedServerUids are skipped. A null uid is never skipped here
        // and is passed as null to quarantineCandidate on failure.
        if (!scope.isActive) return false
        val uid = server.uid
        if (uid != null && activity.failedServerUids.contains(uid)) return false
        VpnLogger.i("cascade [$stepLabel]: trying ${server.name} (${server.transport}/${server.type})")
        activity.uiStatus("Подключение: ${server.name}...")
        activity.updateServiceNotification("Подключение: ${server.name}...")
        val isHysteria = server.transport == "hysteria2"
        if (isHysteria) activity.startHysteriaInline(server) else activity.startServerInline(server)
        activity.uiStatus("Проверка: ${server.name}...")
        // The tunnel gets 2 s to come up before a single HTTPS GET to /generate_204 goes through
        // it. Only the probe's ok flag decides success.
        delay(2000)
        val probe = withContext(Dispatchers.IO) { SocksTunnelProbe.httpsRequest("www.google.com", "/generate_204", "GET", 4000, 1024, 200..204) }
        val speedOk = probe.ok
        VpnLogger.i("cascade [$stepLabel]: probe ${probe.summary()}")
        // If the user switched off or the scope ended during the wait or the probe, false is
        // returned without committing the connection or quarantining the server.
        if (!scope.isActive || !PrefsManager.vpnUserWantsOn) {
            VpnLogger.w("cascade [$stepLabel]: OFF во время пробы -> обрыв, НЕ коммитим connected")
            return false
        }
        if (speedOk) {
            activity.setCurrentServerInfo(server)
            val isVpn = server.transport == "reality" && server.type == "vpn"
            // Every server that is neither hysteria2 nor reality type vpn, which covers x5 reality
            // and xhttp, is recorded as XHTTP mode. isVpnConnected is true only for reality type
            // vpn.
            activity.currentMode = when {
                isHysteria -> MainActivity.ConnectionMode.HYSTERIA
                isVpn -> MainActivity.ConnectionMode.VPN_REALITY
                else -> MainActivity.ConnectionMode.XHTTP
            }
            activity.isVpnConnected = isVpn
            activity.isConnected = true
            activity.isConnecting = false
            PrefsManager.lastWorkingServerHost = "${server.host}:${server.port}"
            // The date is formatted with Locale.US, so its digits stay ASCII whatever the device
            // locale is.
            PrefsManager.lastAutoselectDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val notifName = if (isHysteria) "⚡ Hysteria" else if (isVpn) "VPN подключено" else server.name
            activity.updateServiceNotification(notifName)
            activity.updateUI(true)
            activity.startStatsUpdate()
            activity.startHealthProbing()
            VpnTileService.requestUpdate(activity)
            // Any server that is not hysteria2, not x5 reality and not xhttp reports as "reality";
            // in these lists that is the reality vpn servers.
            val kind = if (isHysteria) "hysteria" else if (server.type == "x5" && server.transport == "reality") "x5_reality" else if (server.transport == "xhttp") "xhttp" else "reality"
            activity.sendHeartbeat(kind, server.uid)
            VpnLogger.i("cascade [$stepLabel]: ✓ ${server.name} verified, connected")
            return true
        }
        VpnLogger.w("cascade [$stepLabel]: ✗ ${server.name} verification failed")
        // A failed candidate is quarantined and its services are stopped. The 600 ms pause comes
        // before the caller tries the next one.
        activity.quarantineCandidate(uid, "cascade_verify")
        activity.stopVpnServices()
        activity.uiStatus("✗ ${server.name}")
        delay(600)
        return false
    }

    /** Submarine candidate. Returns true on success. */
    private suspend fun trySubmarine(scope: CoroutineScope, activity: MainActivity, sub: SubmarineServer): Boolean {
        if (!scope.isActive) return false
        // Servers that submarineAutoEligibleForTier rejects are passed over before any service is
        // started.
        if (!activity.submarineAutoEligibleForTier(sub)) {
            VpnLogger.w("cascade [Submarine ${sub.uid}]: лодка без числового адреса → пропуск (auto)")
            return false
        }
        val stepLabel = "Submarine ${sub.uid}"
        val useH3 = sub.h3
        val variant = sub.uid
        activity.currentSubmarineIsH3 = useH3
        VpnLogger.i("cascade [$stepLabel]: starting (${sub.domain})")
        activity.uiStatus("🚤 Подводная лодка${if (useH3) " 3.0" else ""}...")
        activity.updateServiceNotification("🚤 Подводная лодка${if (useH3) " 3.0" else ""}...")
        try {
            val submarineDomain = sub.domain
            val submarineForcedIp = sub.forcedIp
            var submarineResolvedIp: String? = submarineForcedIp
            // A Dual profile always sends a null IP, even when forcedIp is set. Otherwise the
            // forced IP is used, and with neither a Dual profile nor a forced IP the domain is
            // resolved.
            if (sub.profile is SubmarineRuntimeProfile.Dual) {
                submarineResolvedIp = null
            } else if (submarineForcedIp != null) {
                VpnLogger.i("cascade [$stepLabel]: using forced POP ${submarineForcedIp}")
            } else {
                // DNS resolve: up to 3 attempts, 400 ms pause after a failed lookup
                submarineResolvedIp = withContext(Dispatchers.IO) {
                    var ip: String? = null
                    // Only a thrown lookup error triggers the 400 ms sleep, which blocks an IO
                    // thread. Three failures cost two sleeps, about 800 ms.
                    for (attempt in 1..3) {
                        try {
                            ip = InetAddress.getByName(submarineDomain).hostAddress
                            if (ip != null) return@withContext ip
                        } catch (e: Exception) {
                            if (attempt < 3) Thread.sleep(400)
                        }
                    }
                    ip
                }
            }
            // Only the Legacy profile needs a resolved IP; other profiles go on with null.
            if (sub.profile is SubmarineRuntimeProfile.Legacy && submarineResolvedIp == null) {
                VpnLogger.w("cascade [$stepLabel]: DNS resolve failed (no fallback)")
                return false
            }
            // INTENT #1: VPN_START (TUN device, without SFU)
            val submarineVpnIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_VPN"
                putExtra("vpn_mode", false)
                putExtra("submarine_mode", true)
                putExtra("submarine_runtime_snapshot", SubmarineRuntimeSnapshotCodec.encode(sub.snapshot))
            }
            activity.startActivityOwnedService(submarineVpnIntent)
            delay(500)    // THREE-STAGE SUBMARINE START (TUN: VPN_START → XRAY → HEV)
            
            // INTENT #2: START_SUBMARINE_XRAY
            val submarineXrayIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_SUBMARINE_XRAY"
                putExtra("submarine_resolved_ip", submarineResolvedIp)
                putExtra("submarine_runtime_snapshot", SubmarineRuntimeSnapshotCodec.encode(sub.snapshot))
            }
            activity.startActivityOwnedService(submarineXrayIntent)
            delay(2000)
            
            // INTENT #3: START_HEV
            val submarineHevIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_HEV"
                putExtra("sfu_mode", false)
            }
            activity.startActivityOwnedService(submarineHevIntent)
            delay(500)

            // The mode is set before verification, so submarineTunnelAlive runs with SUBMARINE in
            // place. The failure branch resets it to NONE.
            activity.currentMode = MainActivity.ConnectionMode.SUBMARINE
            delay(3000)
            val ok = activity.submarineTunnelAlive(stepLabel)
            if (ok) {
                activity.isConnected = true
                activity.isConnecting = false
                PrefsManager.activeServerName = sub.name
                activity.updateServiceNotification("🚤 Подводная лодка${if (useH3) " 3.0" else ""}")
                activity.updateUI(true)
                activity.startStatsUpdate()
                activity.startHealthProbing()
                VpnTileService.requestUpdate(activity)
                // The heartbeat kind for a submarine is its uid, sent with a null server uid.
                activity.sendHeartbeat(variant, null)
                VpnLogger.i("cascade [$stepLabel]: ✓ connected")
                return true
            } else {
                VpnLogger.w("cascade [$stepLabel]: ✗ verification failed")
                activity.currentMode = MainActivity.ConnectionMode.NONE
                activity.stopVpnServices()
                delay(500)
                return false
            }
        } catch (e: Exception) {
            VpnLogger.e("cascade [$stepLabel]: error: ${e.message}")
            try { activity.stopVpnServices() } catch (_: Exception) {}
            return false
        }
    }

    /** Persist cascade success for 10-min fast-reconnect cache. */
    private fun saveCacheStep(step: String) {
        // The step name and the current time together form the cache that execute reads on its
        // next run.
        PrefsManager.lastCascadeStep = step
        PrefsManager.lastCascadeStepAt = System.currentTimeMillis()
    }

    /** Dispatch one cascade step; returns true on first success. */
    private suspend fun runCascadeStep(
        activity: MainActivity, hysteriaUntested: List<ServerInfo>, scope: CoroutineScope,
        vpnRealityServers: List<ServerInfo>, hasUuidNow: Boolean, subEnabledAuto: Boolean,
        subH3Enabled: Boolean, mobileRealityServers: List<ServerInfo>,
        mobileXhttpServers: List<ServerInfo>, step: String
    ): Boolean {
        // Unknown names, which can come from serverCascadeOrder, are logged and yield false, so
        // the loop simply moves on.
        return when (step) {
            "hysteria" -> {
                activity.uiStatus("⚡ Hysteria...")
                // any stops at the first verified server. Candidates are tried in ping order, and
                // isActive is checked before each one.
                pingAndSort(activity, hysteriaUntested).any { scope.isActive && tryStandardServer(scope, activity, it, "Hysteria") }
                    .also { if (it) saveCacheStep("hysteria") }
            }
            "reality" -> {
                activity.uiStatus("🔒 Пинг VPN Reality...")
                pingAndSort(activity, vpnRealityServers).any { scope.isActive && tryStandardServer(scope, activity, it, "Reality VPN") }
                    .also { if (it) saveCacheStep("reality") }
            }
            "submarine_h2", "submarine_h3" -> {
                val wantH3 = step == "submarine_h3"
                // Both switches share one value, so this tests hasUuidNow and !mobileOnly. Only
                // submarine servers marked autoselect whose h3 flag matches this step are tried,
                // first to last.
                if (hasUuidNow && (subEnabledAuto || subH3Enabled)) {
                    val connectedSub = activity.submarineServers
                        .filter { it.autoselect && it.h3 == wantH3 }
                        .firstOrNull { scope.isActive && trySubmarine(scope, activity, it) }
                    if (connectedSub != null) {
                        saveCacheStep(if (connectedSub.h3) "submarine_h3" else "submarine_h2")
                        true
                    } else false
                } else {
                    // Both skipped submarine steps yield false, but the warning is logged only for
                    // the h3 step.
                    if (!hasUuidNow && step == "submarine_h3") VpnLogger.w("cascade: skipping Submarine - no device UUID"); false
                }
            }
            "mobile" -> {
                activity.uiStatus("📶 Пинг Мобильных Reality...")
                // The step tries at most the three fastest reachable x5 reality servers, and only
                // then pings and tries up to two xhttp ones. Both parts save "mobile", so a cached
                // restart runs both again.
                for (server in pingAndSort(activity, mobileRealityServers).take(3)) {
                    if (!scope.isActive) return false
                    if (tryStandardServer(scope, activity, server, "Mobile Reality")) {
                        saveCacheStep("mobile")
                        return true
                    }
                }
                activity.uiStatus("📶 Пинг Мобильных XHTTP...")
                pingAndSort(activity, mobileXhttpServers).take(2).any { scope.isActive && tryStandardServer(scope, activity, it, "Mobile XHTTP") }
                    .also { if (it) saveCacheStep("mobile") }
            }
            else -> { VpnLogger.w("cascade: unknown step '$step' - skipped"); false }
        }
    }
}
