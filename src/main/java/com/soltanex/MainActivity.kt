/*
 * Drives the VPN connection for the Neon entry points and the older screen. A connect passes four
 * checks in order: the account link, the subscription, VPN consent and a single-use config gate.
 * It then loads the config and either runs the auto-select cascade or starts one chosen server by
 * sending intents to MyVpnService. After the start, it polls the service's progress to learn
 * whether the service confirmed the connection. The companion object holds process-wide state: the
 * coroutine scope, the current controller and the connect, health and stats jobs. A newer instance
 * can therefore cancel earlier work, and any result that arrives after `controller` has moved to
 * another instance is dropped.
 */
package com.soltanex

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.soltanex.neon.DeadServerAlert
import com.soltanex.neon.DeadServerAlertPolicy
import com.soltanex.neon.DeadServerSignal
import com.soltanex.neon.DeadServerSuspectStreak
import com.soltanex.neon.NeonDeadServer
import com.soltanex.neon.NeonNet
import com.soltanex.neon.ServerRepository
import com.soltanex.neon.SubscriptionDisplay
import hev.htproxy.TProxyService
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connect controller. Started with a Neon action (NeonActivity, the tile, the widget, the QR scan) it
 * does the work without a screen and finishes; opened plainly it hosts the older UI (MainActivityUi.kt).
 * The connect runs in a process-wide scope, so it outlives the headless instance that started it.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The kind of link that is up. modeOf sets it after a server start, SUBMARINE is set after a
     * submarine start, and NONE is set after a disconnect or a failed chosen connect.
     */
    enum class ConnectionMode { NONE, VPN_REALITY, XHTTP, HYSTERIA, SUBMARINE }
    data class PingResult(val server: ServerInfo, val pingMs: Long, val group: String)
    data class CascadeGroup(val name: String)

    // ── connection state ──
    @Volatile var isConnecting = false
    /**
     * Also the health loop's condition: when the loop sets this to false on a switch, the watch
     * stops after that pass.
     */
    @Volatile var isConnected = false
    /**
     * True only when the committed mode is VPN_REALITY; any other mode commits with this false.
     */
    @Volatile var isVpnConnected = false
    @Volatile var isAutoSwitching = false
    @Volatile var currentMode = ConnectionMode.NONE
    /**
     * Copied from the submarine's h3 flag when a manual submarine start succeeds.
     */
    var currentSubmarineIsH3 = false
    /**
     * Set while the VPN consent screen is open. It keeps a headless instance from finishing in
     * handleAction, and the consent callback consumes it.
     */
    var pendingAutoConnect = false
    var isInRecoveryMode = false
    /**
     * Counts health ticks on which the service did not report CONNECTED. A CONNECTED tick resets
     * it, and the third miss triggers a switch.
     */
    var consecutiveProbeFailures = 0
    var consecutiveDegradedProbes = 0
    var consecutiveFailedSwitches = 0
    var lastProbeRx = 0L
    var lastProbeTx = 0L
    var lastVerifyFailureReason = ""
    /**
     * UIDs that the current connect has given up on. connectAccepted clears it,
     * quarantineCandidate fills it, and findWorkingServer skips them. Servers without a uid are
     * never skipped.
     */
    val failedServerUids: MutableSet<String> = FailedServerUidSet()
    /**
     * The cascade order from the config's autoselect JSON. It is null when that JSON does not
     * parse or holds only empty names.
     */
    var serverCascadeOrder: List<String>? = null
    /**
     * Allows one config load per connect. connect claims it with compareAndSet and returns early
     * while it is held; disconnect sets it back to false.
     */
    val configConnectGate = AtomicBoolean(false)
    private var currentServer: ServerInfo? = null
    /**
     * The service progress seen before the latest START_VPN. submarineTunnelAlive compares against
     * it, so that a CONNECTED left over from an earlier start is not read as this start's result.
     */
    private var startBaseline = MyVpnService.progressSnapshot()

    // ── servers ──
    var allServers: List<ServerInfo> = emptyList()
    /**
     * The Reality servers of type "vpn", rebuilt from allServers each time a config is applied.
     */
    var vpnServers: List<VpnServerInfo> = emptyList()
    var submarineServers: List<SubmarineServer> = emptyList()
    var hysteriaPingTargets: List<Pair<String, Int>> = emptyList()

    // ── traffic, update, account ──
    var baseRemainingGb: Float? = null
    /**
     * Taken together with the two totals below, these are the byte counters that the stats loop
     * overwrites every second.
     */
    var baseSessionBytes = 0L
    /**
     * Receives index 3 of TProxyGetStats, which HevStatsSnapshot reads as rxBytes.
     */
    var totalDownloadBytes = 0L
    /**
     * Receives index 1 of TProxyGetStats, which HevStatsSnapshot reads as txBytes.
     */
    var totalUploadBytes = 0L
    /**
     * Set to true before an update download, so that a second runUpdateCheck returns instead of
     * downloading again.
     */
    var updateDownloading = false
    var downloadedUpdateFile: File? = null
    var downloadedUpdateVersion = 0
    /**
     * Lazy, so the device id is read only when an API call or connect first needs it.
     */
    val hwid: String by lazy { DeviceIdentity.hwid(this) }
    var lastActivationTime = 0L
    var pendingFriendDeviceId = -1
    var friendPollRunnable: Runnable? = null
    var pendingOrderId: String? = null

    // ── views of the older UI (bound by MainActivityUi.kt; null while headless) ──
    var statusText: TextView? = null
    var cashbackBadge: TextView? = null
    var marqueeText: TextView? = null
    var logProgressBar: ProgressBar? = null
    var logInputLayout: View? = null
    var fixButton: View? = null
    var logDialog: AlertDialog? = null

    /**
     * Recomputed from the intent action in onCreate and onNewIntent. It decides whether the
     * instance finishes after an action and whether failures show a dialog or a toast.
     */
    var neonHeadless = false
    /**
     * Posts onto the main thread. The reconnect path uses it to queue NeonStopWaiter.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Registered as a property initializer, so registration happens at construction, before the
     * activity starts, as registerForActivityResult requires.
     */
    val vpnPrepareLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val wanted = pendingAutoConnect
            pendingAutoConnect = false
            // After consent is granted, connect runs again; VpnService.prepare now returns null,
            // so the flow continues on to the config gate.
            if (r.resultCode == RESULT_OK && wanted) {
                connect()
            } else {
                // A refused or abandoned consent drops the user's wish to be on, so nothing
                // retries the connect.
                isConnecting = false
                PrefsManager.vpnUserWantsOn = false
                updateUI(false, false)
                Toast.makeText(this, "Без разрешения VPN подключение невозможно", Toast.LENGTH_LONG).show()
            }
            // Consent was the last thing keeping a headless instance alive.
            if (neonHeadless) neonFinish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before handleAction, because connect and the other actions read PrefsManager.
        PrefsManager.ensureInitialized(this)
        NeonNet.initCtx(this)
        // Computed before handleAction, which finishes headless instances.
        neonHeadless = intent?.action in HEADLESS_ACTIONS
        // A plain instance that is recreated (savedInstanceState is not null) does not replay its
        // launch action; a headless action always runs.
        if (savedInstanceState == null || neonHeadless) handleAction(intent)
        // Only a plain launch builds the older UI; headless instances stay without views.
        if (!neonHeadless) setUpLegacyUi()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so that later reads of `intent` see this action rather than
        // the one that created the activity.
        setIntent(intent)
        // The same instance can switch between headless and plain when a new action arrives.
        neonHeadless = intent.action in HEADLESS_ACTIONS
        handleAction(intent)
    }

    /**
     * A payment left pending, for example by a trip to a payment page, is checked again on each
     * resume until pendingOrderId is cleared.
     */
    override fun onResume() {
        super.onResume()
        val order = pendingOrderId ?: return
        scope.launch {
            val status = runCatching {
                // The order id is URL-encoded into the query. status is null when the call fails,
                // gets no body or gets invalid JSON.
                protectedApiGet("/api/apk/payment-status?order_id=${Uri.encode(order)}")?.let { JSONObject(it).optString("status") }
            }.getOrNull()
            // handlePendingPaymentStatus receives the status, or null, on the main thread.
            withContext(Dispatchers.Main) { handlePendingPaymentStatus(status) }
        }
    }

    /** Runs a Neon action; the headless instance finishes unless it still waits (VPN consent, reconnect). */
    private fun handleAction(i: Intent?) {
        // An unknown or missing action returns at the `else` branch without finishing, so a plain
        // launch keeps its screen.
        when (i?.action) {
            ACTION + "NEON_CONNECT" -> connect()
            ACTION + "NEON_DISCONNECT" -> disconnect()
            // The running state comes from MyVpnService, not from this instance's flags, so a
            // headless instance toggles correctly.
            ACTION + "TOGGLE_VPN" -> if (MyVpnService.isRunning()) disconnect() else connect()
            // When the user does not want to be on and the service is not running, the reconnect
            // does nothing and the instance finishes below.
            ACTION + "NEON_RECONNECT" -> if (PrefsManager.vpnUserWantsOn || MyVpnService.isRunning()) {
                // Full stop, then one connect once the service is down (the best tier first).
                disconnect()
                // Read once by the next connectAccepted, which tries the best tier before the
                // cascade.
                reconnectTier = true
                // Each reconnect increments the selection generation and hands it, with the
                // current uptime, to NeonStopWaiter.
                handler.post(NeonStopWaiter(++neonSelectionGeneration, this, SystemClock.uptimeMillis(), true))
                // Returns early, so the headless instance stays alive until the queued waiter has
                // run.
                return
            }
            // The check_force extra defaults to false.
            ACTION + "NEON_CHECK_UPDATE" -> runUpdateCheck(silent = true, force = i.getBooleanExtra("check_force", false))
            // The install runs in the process scope, so it continues after this instance finishes.
            // A failure is only logged.
            ACTION + "INSTALL_UPDATE" -> i.getStringExtra("update_apk_path")?.let { path ->
                scope.launch {
                    runCatching { UpdateInstaller.commit(applicationContext, File(path), PrefsManager.pendingUpdateVersion) }
                        .onFailure { VpnLogger.w("INSTALL_UPDATE failed: ${it.javaClass.simpleName}") }
                }
            }
            // A missing qr_content extra becomes "", which reaches handleQr unchanged.
            ACTION + "NEON_QR_RESULT" -> handleQr(i.getStringExtra("qr_content").orEmpty())
            // The compareAndSet lets only one log upload run at a time; a second request gets a
            // toast instead.
            ACTION + "NEON_SEND_LOGS" -> if (logSendInFlight.compareAndSet(false, true)) scope.launch { sendLogsOnlyCoroutine(silent = false) }
                else Toast.makeText(applicationContext, "Логи уже отправляются", Toast.LENGTH_SHORT).show()
            else -> return
        }
        // A headless instance ends here unless the consent screen is still open.
        if (neonHeadless && !pendingAutoConnect) neonFinish()
    }

    /**
     * Guards against a second finish() when an action and the consent callback both try to end the
     * instance.
     */
    fun neonFinish() {
        if (!isFinishing) finish()
    }

    // ── connect / disconnect ──

    /** Subscription gate, VPN consent, then the config gate; the config result goes to [connectAccepted]. */
    fun connect() {
        // Runs before any network or consent step, so an unlinked device never reaches the VPN
        // consent screen.
        if (!PrefsManager.isLinked || PrefsManager.deviceUuid.isEmpty()) {
            Toast.makeText(this, "Сначала привяжите устройство к аккаунту", Toast.LENGTH_LONG).show()
            return
        }
        // A manual pick of the "bunker" uid is passed to canConnect as a special case of the
        // subscription check.
        val manualBunker = !PrefsManager.autoSelectServer && PrefsManager.selectedServerUid == "bunker"
        if (!SubscriptionDisplay.canConnect(PrefsManager.expiresAt, PrefsManager.remainingGb, System.currentTimeMillis(), manualBunker)) {
            VpnLogger.i("connect: refused before launch - subscription expired, 0 GB")
            Toast.makeText(this, SubscriptionDisplay.REFUSED_TEXT, Toast.LENGTH_LONG).show()
            return
        }
        // prepare returns an Intent when the user must grant consent and null when consent already
        // exists.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            pendingAutoConnect = true
            vpnPrepareLauncher.launch(consent)
            return
        }
        // A second tap during a load returns here, because the gate is still held.
        if (!configConnectGate.compareAndSet(false, true)) return
        // Claims the controller role, so that code from any older instance that is still waiting
        // sees it is no longer current.
        controller = this
        PrefsManager.vpnUserWantsOn = true
        isConnecting = true
        updateUI(connecting = true)
        scope.launch {
            // A fresh config when one is due (at most every 15 min), else the published or cached one.
            val repo = ConfigRepositoryProvider.get(this@MainActivity, hwid)
            // A refresh that does not succeed falls back to load. For example, when a refresh
            // fails on an unreachable host, the published or cached config is used.
            val result = repo.refresh().takeIf { it is ConfigLoadResult.Success } ?: repo.load()
            // The result is applied on the main thread because it updates the UI and can start
            // jobs.
            withContext(Dispatchers.Main) { applyConnectConfigResult(result) }
        }
    }

    /** Config accepted: auto-select runs the cascade (a reconnect tries the best tier first), else the chosen server. */
    fun connectAccepted() {
        // Claimed again because this can run after a different instance started the connect.
        controller = this
        // Each accepted config starts with no quarantined candidates.
        failedServerUids.clear()
        // A blank saved uid counts as auto-select, even when the auto flag is off.
        val auto = PrefsManager.autoSelectServer || PrefsManager.selectedServerUid.isBlank()
        // `also` clears reconnectTier in the same expression, so the flag is used up even when
        // auto-select is off.
        if (reconnectTier.also { reconnectTier = false } && auto) {
            // On Wi-Fi the tier is the Hysteria2 "vpn" servers. Otherwise it is the
            // auto-selectable, non-h3, tier-eligible submarines.
            val onWifi = isOnWifi()
            val hys = allServers.filter { it.transport == "hysteria2" && it.type == "vpn" }
            val subs = submarineServers.filter { it.autoselect && !it.h3 && submarineAutoEligibleForTier(it) }
            // The tier runs only when the list for the current network has entries; an empty list
            // falls through to the normal cascade.
            if (if (onWifi) hys.isNotEmpty() else subs.isNotEmpty()) {
                // The previous connect job is handed to the new job, and connectJob is replaced
                // before the new job starts running.
                val prev = connectJob
                connectJob = scope.launch { runTierOptimistic(prev, onWifi, hys, subs, "reconnect") }
                return
            }
        }
        // With auto-select on, the cascade runs; otherwise connectChosen starts the saved pick
        // after the previous job ends.
        if (auto) startCascade("connect") else {
            val prev = connectJob
            connectJob = scope.launch { connectChosen(prev) }
        }
    }

    fun startCascade(reason: String) {
        VpnLogger.i("startCascade($reason)")
        controller = this
        val prev = connectJob
        // The cascade receives the previous job and runs in the process scope; connectJob is set
        // to the new job.
        connectJob = scope.launch { AutoSelectCascade(prev, this@MainActivity, false).execute(this) }
    }

    /**
     * True only while the latest connect job, whether cascade, tier or chosen, is still active.
     */
    fun cascadeRunning(): Boolean = connectJob?.isActive == true

    /**
     * Compared by identity: another MainActivity instance is a different controller even when its
     * state matches.
     */
    fun isCurrentController(): Boolean = controller === this

    /**
     * Auto-select off: the chosen server or submarine as [ManualSelectionResolution] names it in the
     * accepted config, confirmed by the service. A pick that names nothing turns auto-select on; one
     * the user has to choose, or a start that fails, ends the connect.
     */
    private suspend fun connectChosen(prev: Job?) {
        // Waits for the earlier connect to finish cancelling, so that two starts never overlap.
        // Any error from that job is ignored.
        try { prev?.cancelAndJoin() } catch (_: Exception) {}
        val uid = PrefsManager.selectedServerUid
        val config = ConfigRepositoryProvider.current()?.snapshot
        val sha = config?.configSha256.orEmpty()
        // The pick is resolved against the accepted config's server and submarine JSON. A missing
        // config resolves against "".
        val res = ManualSelectionResolution.resolve(config?.appServersJson.orEmpty(), config?.submarineServersJson.orEmpty(), uid)
        val pick = res.startableUidOrNull()
        // No startable uid: the pick is missing or ambiguous, or it must turn into auto-select.
        if (pick == null) {
            // When switchesToAuto allows it, auto-select is enabled and the cascade takes over
            // this connect.
            if (ManualSelectionResolution.switchesToAuto(PrefsManager.autoSelectServer, res)) {
                VpnLogger.w(ManualSelectionResolution.autoFallbackMarker(uid, sha))
                ServerRepository.enableAuto()
                toast(ManualSelectionResolution.AUTO_FALLBACK_NOTICE)
                return startCascade("manual_missing")
            }
            // An ambiguous uid logs how many entries matched; any other miss logs the uid as
            // missing. Both log the config's hash.
            VpnLogger.w(if (res is ManualSelectionResolution.Resolution.Ambiguous) ManualSelectionResolution.ambiguousMarker(uid, res.matches.size, sha)
                else ManualSelectionResolution.missingMarker(uid, sha))
            return endChosen("Сервер недоступен — выберите другой")
        }
        // Matches on uid, or on "host:port" for servers without one. serverIntent sends the same
        // key.
        val server = allServers.firstOrNull { (it.uid ?: "${it.host}:${it.port}") == pick }
        // A pseudo pick ("submarine", "submarine-h3") is the config's first boat of that kind.
        val sub = submarineServers.firstOrNull { it.uid == pick }
            ?: submarineServers.firstOrNull { res is ManualSelectionResolution.Resolution.Pseudo && pick.startsWith("submarine") && it.h3 == (pick == "submarine-h3") }
        when {
            // A server start sends its intents right away, and its mode is recorded before the
            // service confirms. awaitServiceCommit below decides success.
            server != null -> {
                if (server.transport == "hysteria2") startHysteriaInline(server) else startServerInline(server)
                setCurrentServerInfo(server)
                currentMode = modeOf(server)
            }
            // A submarine that cannot start, such as a legacy boat with no resolvable address,
            // falls through to the unavailable branch.
            sub != null && startSubmarineInline(sub) -> {
                currentMode = ConnectionMode.SUBMARINE
                currentSubmarineIsH3 = sub.h3
                PrefsManager.activeServerName = sub.name
                // A pseudo pick is kept as the boat it stands for, which the config's list names.
                if (sub.uid.isNotEmpty()) PrefsManager.selectedServerUid = sub.uid
            }
            else -> {
                // Reached when neither a server nor a submarine matches the resolved pick.
                VpnLogger.w("connect: chosen server '$uid' unavailable")
                return endChosen("Сервер недоступен — выберите другой")
            }
        }
        // Blocks this coroutine until ServiceCommitWaitPolicy returns anything other than WAIT.
        val decision = awaitServiceCommit()
        // A newer connect or a disconnect took over while this one waited; leaving here keeps that
        // newer state intact.
        if (!isCurrentController()) return
        isConnecting = false
        when (decision) {
            ServiceCommitWaitPolicy.Decision.COMMITTED -> {
                // The VPN flag is true only for Reality "vpn" servers. Every other committed mode
                // leaves it false.
                isVpnConnected = currentMode == ConnectionMode.VPN_REALITY
                isConnected = true
                updateServiceNotification(PrefsManager.activeServerName)
                updateUI(true)
                startStatsUpdate()
                startHealthProbing()
                // A submarine start has no server, so heartbeatMode reports "submarine" and the
                // submarine's uid is sent.
                sendHeartbeat(heartbeatMode(server), server?.uid ?: sub?.uid)
            }
            // HELD keeps the status at connecting, without starting stats, health probing or a
            // heartbeat.
            ServiceCommitWaitPolicy.Decision.HELD -> updateUI(connecting = true)
            else -> {
                VpnLogger.w("connect: service did not confirm '$uid'")
                // Quarantines the candidate so this connect will not pick it again; a null uid is
                // only logged.
                quarantineCandidate(server?.uid ?: sub?.uid, "manual_start")
                // The user still wants a connection: the manual-terminal notice may offer auto-select.
                endChosen("✗ Не удалось подключиться", keepWish = true)
                // Stops only the failed candidate's processes. This is not a user stop, so the
                // service keeps its wish to be on.
                stopVpnServices()
            }
        }
    }

    /** A chosen connect failed: back to off (the wish to be on ends with it unless kept), the reason on the status line and as a toast. */
    private fun endChosen(reason: String, keepWish: Boolean = false) {
        // Clears the connecting flag first, so updateUI below draws the off state.
        isConnecting = false
        if (!keepWish) PrefsManager.vpnUserWantsOn = false
        // Records the failure time in the companion, where the Neon ring reads it.
        connectEndedAt = System.currentTimeMillis()
        currentMode = ConnectionMode.NONE
        // Passing null clears the current server but leaves the saved active server name
        // unchanged.
        setCurrentServerInfo(null)
        updateUI(false, false)
        // uiStatus runs after updateUI, so the reason replaces the generic "Отключено" text.
        uiStatus(reason)
        toast(reason)
    }

    /**
     * Posted to the UI thread, because callers such as connectChosen run on IO threads.
     */
    private fun toast(text: String) = runOnUiThread { Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show() }

    /**
     * Claims the controller role, so any older connect still waiting on the service drops its
     * result.
     */
    fun disconnect() {
        controller = this
        // Cancels the connect and health jobs and stops the stats loop, so that none of them
        // restarts the tunnel after the stop.
        connectJob?.cancel()
        healthJob?.cancel()
        stopStatsUpdate()
        // Releases the config gate, so that the next connect can load again.
        configConnectGate.set(false)
        PrefsManager.vpnUserWantsOn = false
        isConnecting = false
        isConnected = false
        isVpnConnected = false
        isInRecoveryMode = false
        currentMode = ConnectionMode.NONE
        setCurrentServerInfo(null)
        // A user stop that gives up the bunker turn; the service is told the stop came from the
        // activity.
        startActivityOwnedService(Intent(this, MyVpnService::class.java).setAction(ACTION + "STOP_VPN")
            .putExtra("keep_bunker_turn", false).putExtra("user_stop", true).putExtra("stop_source", "activity"))
        updateUI(false, false)
    }

    // ── MyVpnService ──

    fun startActivityOwnedService(intent: Intent) {
        // What the service showed before this start, so a wait can tell its own start from an earlier one.
        if (intent.action == ACTION + "START_VPN") startBaseline = MyVpnService.progressSnapshot()
        // startService can throw IllegalStateException when the app is in the background on newer
        // Android; the fallback then uses a foreground start.
        try {
            startService(intent)
        } catch (_: IllegalStateException) {
            // Not allowed from the background: a foreground start, which the service confirms.
            startForegroundService(intent)
        }
    }

    /** Stops the current candidate; not a user stop, the service keeps its wish to be on. */
    fun stopVpnServices() {
        // Carries the switch stop source, so the service can tell a candidate switch from a user
        // disconnect.
        startActivityOwnedService(Intent(this, MyVpnService::class.java).setAction(ACTION + "STOP_VPN")
            .putExtra("keep_bunker_turn", false).putExtra("user_stop", false).putExtra("stop_source", MyVpnService.STOP_SOURCE_ACTIVITY_SWITCH))
    }

    /** Reality goes by its vpn_* extras; the service finds any other server by its uid in the config. */
    private fun serverIntent(action: String, s: ServerInfo) = Intent(this, MyVpnService::class.java).setAction(ACTION + action).apply {
        // vpn_mode is true only for Reality, and it selects the Reality extras branch below.
        putExtra("vpn_mode", s.transport == "reality")
        // Uses "host:port" when the server has no uid, the same key connectChosen matches on.
        putExtra("server_uid", s.uid ?: "${s.host}:${s.port}")
        if (s.transport == "reality") {
            putExtra("vpn_host", s.host)
            // Missing optional fields are sent as "", so the service always finds each extra.
            putExtra("vpn_ip", s.ip ?: "")
            putExtra("vpn_port", s.port)
            putExtra("vpn_sni", s.sni)
            putExtra("vpn_pbk", s.pbk ?: "")
            putExtra("vpn_sid", s.sid ?: "")
            putExtra("vpn_personal_vless", s.personalVless)
            putExtra("vpn_personal_vless_profile", s.personalVlessProfile)
        }
    }

    /** Reality / XHTTP: tunnel, core, hev. */
    fun startServerInline(server: ServerInfo) {
        // The name is saved before the start, so that the notification and status line can show
        // it.
        PrefsManager.activeServerName = server.name
        // START_VPN is sent first, which also refreshes startBaseline, and then the core and hev
        // are started on that tunnel.
        for (a in listOf("START_VPN", "START_XRAY", "START_HEV")) startActivityOwnedService(serverIntent(a, server))
    }

    /**
     * Hysteria2 starts through the same three intents; the service tells the transports apart by
     * uid.
     */
    fun startHysteriaInline(server: ServerInfo) = startServerInline(server)

    /** Submarine: TUN, then its xray, then hev. False when a legacy boat has no address. */
    suspend fun startSubmarineInline(sub: SubmarineServer): Boolean {
        // A Dual profile gets no address. A forced IP wins over DNS; otherwise the domain is
        // resolved on an IO thread.
        val ip = when {
            sub.profile is SubmarineRuntimeProfile.Dual -> null
            sub.forcedIp != null -> sub.forcedIp
            else -> withContext(Dispatchers.IO) { resolveSubmarineIp(sub.domain) }
        }
        // Only a Legacy profile needs an address; a Dual profile continues even with a null ip.
        if (sub.profile is SubmarineRuntimeProfile.Legacy && ip == null) return false
        // Encoded once, so that the TUN and xray steps receive the same snapshot string.
        val snapshot = SubmarineRuntimeSnapshotCodec.encode(sub.snapshot)
        startActivityOwnedService(Intent(this, MyVpnService::class.java).setAction(ACTION + "START_VPN")
            .putExtra("vpn_mode", false).putExtra("submarine_mode", true).putExtra("submarine_runtime_snapshot", snapshot))
        // A 500 ms pause after each start intent, so the three steps are spaced out in order.
        delay(500)
        startActivityOwnedService(Intent(this, MyVpnService::class.java).setAction(ACTION + "START_SUBMARINE_XRAY")
            .putExtra("submarine_resolved_ip", ip).putExtra("submarine_runtime_snapshot", snapshot))
        // A second pause before hev starts, with SFU mode off.
        delay(500)
        // The submarine start reports true once its intents are sent; confirmation is left to the
        // caller's wait.
        startActivityOwnedService(Intent(this, MyVpnService::class.java).setAction(ACTION + "START_HEV").putExtra("sfu_mode", false))
        return true
    }

    /** Polls the service's progress until [ServiceCommitWaitPolicy] decides. */
    suspend fun awaitServiceCommit(): ServiceCommitWaitPolicy.Decision {
        // A fresh policy for each wait, so no state carries over from an earlier wait.
        val policy = ServiceCommitWaitPolicy()
        val t0 = System.currentTimeMillis()
        while (true) {
            // The policy receives the current progress and the milliseconds since the wait began,
            // and is polled every 200 ms until it decides.
            val d = policy.onProgress(MyVpnService.currentProgress(), System.currentTimeMillis() - t0)
            if (d != ServiceCommitWaitPolicy.Decision.WAIT) return d
            delay(200)
        }
    }

    /** Waits for the submarine start as [SubmarineStartGate] decides; its own check probes the tunnel. */
    suspend fun submarineTunnelAlive(label: String): Boolean {
        // Captured once, so the baseline stays fixed for this wait even when a later start
        // replaces startBaseline.
        val baseline = startBaseline
        val t0 = System.currentTimeMillis()
        var sawInFlight = false
        while (true) {
            val now = MyVpnService.progressSnapshot()
            // Stays true once SWITCHING has been seen, even after the progress moves on.
            sawInFlight = sawInFlight || now.progress.cascadeInFlight
            // The gate's budget comes from SubmarineStartGate.budgetMs("SUBMARINE").
            when (SubmarineStartGate.decide(baseline, now, sawInFlight, System.currentTimeMillis() - t0, SubmarineStartGate.budgetMs("SUBMARINE"))) {
                SubmarineStartGate.Decision.SERVICE_CONNECTED -> return true
                // Runs commitParallelProbes tunnel checks in parallel on IO threads and succeeds
                // when any one of them passes.
                SubmarineStartGate.Decision.OWN_CHECK -> return coroutineScope {
                    (1..SubmarineStartGate.commitParallelProbes("submarine")).map { async(Dispatchers.IO) { verifySwitchConnectivity() } }
                        .awaitAll().any { it }
                }.also { if (!it) VpnLogger.w("$label: service did not commit") }
                // Waits the gate's poll interval before reading the service progress again.
                SubmarineStartGate.Decision.WAIT -> delay(SubmarineStartGate.POLL_MS)
            }
        }
    }

    fun submarineAutoEligibleForTier(sub: SubmarineServer): Boolean = DirectEndpointPolicy.submarineAutoEligible(sub.snapshot)

    suspend fun fastSwitchToServer(server: ServerInfo) = tryFastSwitch(this, server)

    /**
     * Quarantined uids are skipped, but servers without a uid are always kept.
     */
    suspend fun findWorkingServer(timeout: Int): ServerInfo? = coroutineScope {
        val ok = allServers.filter { s -> s.uid == null || !failedServerUids.contains(s.uid) }
        // Search order: Reality servers of type "vpn", then x5 Reality servers, then x5 XHTTP
        // servers.
        WorkingServerSearch(
            ok.filter { it.type == "vpn" && it.transport == "reality" },
            ok.filter { it.type == "x5" && it.transport == "reality" },
            ok.filter { it.type == "x5" && it.transport == "xhttp" },
            this@MainActivity, timeout,
        ).search(this)
    }

    /** HTTPS through the tunnel's SOCKS port, as the cascade checks a candidate. */
    fun verifySwitchConnectivity(): Boolean {
        // On failure the probe's message is saved. A success leaves the previous reason in place.
        val r = tunnelProbe()
        if (!r.ok) lastVerifyFailureReason = r.message
        return r.ok
    }

    /**
     * Checks only that the tunnel connects; no throughput is measured.
     */
    fun verifyServerSpeed(): Boolean = verifySwitchConnectivity()

    /**
     * A GET to Google's 204 endpoint through the tunnel, with a 4000 ms timeout and a 1024-byte
     * limit, where codes 200 through 204 count as success.
     */
    private fun tunnelProbe() = SocksTunnelProbe.httpsRequest("www.google.com", "/generate_204", "GET", 4000, 1024, 200..204)

    fun quarantineCandidate(uid: String?, reason: String) {
        VpnLogger.w("quarantine ${uid ?: "-"}: $reason")
        // A null uid is only logged, so a candidate without a uid can be tried again.
        uid?.let { failedServerUids.add(it) }
    }

    fun setCurrentServerInfo(server: ServerInfo?) {
        currentServer = server
        // A null server leaves the saved active server name unchanged.
        server?.let { PrefsManager.activeServerName = it.name }
    }

    /**
     * For example, x5 Reality maps to XHTTP, because only Reality of type "vpn" maps to
     * VPN_REALITY.
     */
    private fun modeOf(s: ServerInfo) = when {
        s.transport == "hysteria2" -> ConnectionMode.HYSTERIA
        s.transport == "reality" && s.type == "vpn" -> ConnectionMode.VPN_REALITY
        else -> ConnectionMode.XHTTP
    }

    /**
     * For example, null maps to "submarine", an x5 Reality server maps to "x5_reality", and a
     * Reality "vpn" server maps to "reality".
     */
    private fun heartbeatMode(s: ServerInfo?) = when {
        s == null -> "submarine"
        s.transport == "hysteria2" -> "hysteria"
        s.transport == "xhttp" -> "xhttp"
        s.type == "x5" -> "x5_reality"
        else -> "reality"
    }

    // ── health, stats, recovery ──

    /** Every 15 s: the service must still hold CONNECTED; three misses switch to a working server or rerun the cascade. */
    fun startHealthProbing() {
        // Cancels any earlier watch, so that only one health loop runs.
        healthJob?.cancel()
        healthJob = scope.launch {
            // The first check happens 15 s after commit. The loop stops when it is cancelled or
            // when isConnected turns false.
            while (isActive && isConnected) {
                delay(15_000)
                // A newer connect's controller owns the watch.
                if (!isCurrentController()) return@launch
                // Runs on every tick, before the service state is checked.
                periodicConfigRefresh()
                // While the service reports CONNECTED, the miss count resets and a manual pick's
                // tunnel is probed.
                if (MyVpnService.currentProgress() == ConnectionProgress.CONNECTED) { consecutiveProbeFailures = 0; probeChosenServer(); continue }
                // With ticks at 15, 30 and 45 s all missing, the switch happens at 45 s. A user
                // who no longer wants to be on keeps the loop counting without switching.
                if (++consecutiveProbeFailures < 3 || !PrefsManager.vpnUserWantsOn) continue
                VpnLogger.w("health: service lost CONNECTED, switching")
                // The link is marked down before the switch, so no other code treats it as still
                // connected.
                isConnected = false
                isAutoSwitching = true
                // A direct switch is tried only for Reality and XHTTP modes, with a 3000 ms
                // search. Other modes go to the cascade.
                val next = if (currentMode == ConnectionMode.VPN_REALITY || currentMode == ConnectionMode.XHTTP) findWorkingServer(3000) else null
                // isAutoSwitching is cleared here only when no server is found.
                if (next != null) fastSwitchToServer(next) else { isAutoSwitching = false; startCascade("health") }
                // The switch or cascade now owns recovery, so this watch ends.
                return@launch
            }
        }
    }

    /**
     * A manual pick's tunnel probe (the running upstream's SOCKS session), classified for the
     * dead-server notice: a healthy one clears it, the third straight server suspect raises it.
     */
    private fun probeChosenServer() {
        // Only a manual pick is watched for the dead-server notice.
        if (PrefsManager.autoSelectServer) return
        // The key and generation come from the service, so a streak is tied to the upstream that
        // is actually running.
        val key = MyVpnService.activeServerKey()
        val gen = MyVpnService.activeRuntimeGeneration()
        val signal = DeadServerAlertPolicy.classify(tunnelProbe())
        // The streak is process-wide, so it survives a change of controller instance.
        val streak = deadServerStreak.observe(signal, key, gen)
        // A healthy probe clears the notice for this key and generation; other signals raise it
        // only when shouldRaise allows.
        if (signal == DeadServerSignal.HEALTHY) NeonDeadServer.onHealthy(key, gen)
        else if (deadServerStreak.shouldRaise()) NeonDeadServer.raise(
            DeadServerAlert(key, currentServer?.name ?: PrefsManager.activeServerName, gen, SystemClock.elapsedRealtime()), signal.name, streak)
    }

    /**
     * Stops any earlier loop, so that only one poll writes the totals.
     */
    fun startStatsUpdate() {
        stopStatsUpdate()
        statsJob = scope.launch {
            while (isActive) {
                val s = TProxyService.TProxyGetStats()
                // Arrays shorter than four entries are ignored, and the last totals stay in place.
                if (s.size >= 4) { totalUploadBytes = s[1]; totalDownloadBytes = s[3] }
                delay(1000)
            }
        }
    }

    /**
     * Cancels the stats loop and leaves the totals as they are.
     */
    fun stopStatsUpdate() { statsJob?.cancel() }

    /**
     * The active network must carry the Wi-Fi transport. A missing network or missing capabilities
     * count as not Wi-Fi.
     */
    fun isOnWifi(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** No network: wait quietly, and rerun the cascade once a network is back. */
    fun enterRecoveryMode() {
        // Re-entry guard: one callback per outage.
        if (isInRecoveryMode) return
        isInRecoveryMode = true
        // Shows the recovery status on the main thread.
        scope.launch(Dispatchers.Main) { enterRecoveryModeStatusHandler() }
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // For a default-network callback, onAvailable also fires right away when a default network
        // already exists.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Unregisters itself on the first network, so the handler fires once per recovery.
                runCatching { cm.unregisterNetworkCallback(this) }
                // Acts only if recovery is still on, the user still wants to be on and this
                // instance is still the controller.
                scope.launch { if (isInRecoveryMode && PrefsManager.vpnUserWantsOn && isCurrentController()) enterRecoveryModeNetworkBackHandler() }
            }
        })
    }

    // ── servers and pings ──

    fun parseAllServers(json: String): List<ServerInfo> = runCatching {
        // Invalid JSON gives an empty list. Entries marked "disabled" are dropped, "TYPE" wins
        // over "type", and port and transport default to 443 and "reality".
        val a = JSONArray(json)
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.filter { !it.optBoolean("disabled") }.map { o ->
            fun s(k: String) = o.optString(k).takeIf { it.isNotEmpty() }
            ServerInfo(
                o.optString("name"), o.optString("host"), o.optInt("port", 443), o.optString("sni"), s("pbk"), s("sid"),
                o.optString("transport", "reality"), o.optString("TYPE", o.optString("type", "vpn")), s("path"), s("mode"), o, s("uid"),
                o.optJSONArray("apps")?.let { x -> (0 until x.length()).map { x.getString(it) } }, s("ip"), s("hy_password"), s("hy_obfs"),
                s("hy_obfs_password"), o.optBoolean("allow_insecure"), HysteriaAuthPolicy.readState(o, "personal_auth"),
                s("personal_auth_route"), o.optBoolean("personal_vless"), o.optString("personal_vless_profile"),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Replaces every server list from a single snapshot, so the lists always come from the same
     * config.
     */
    fun applyAcceptedConfig(accepted: AcceptedConfig) {
        val s = accepted.snapshot
        allServers = parseAllServers(s.appServersJson)
        // Each submarine profile becomes one SubmarineServer.
        submarineServers = s.submarineProfiles.map(::SubmarineServer)
        vpnServers = allServers.filter { it.transport == "reality" && it.type == "vpn" }
            .map { VpnServerInfo(it.name, it.host, it.port, it.sni, it.pbk ?: "", it.sid ?: "", it.personalVless, it.personalVlessProfile) }
        // Blank names are dropped. An empty or invalid list leaves the order null.
        serverCascadeOrder = runCatching { JSONArray(s.autoselectCascadeJson) }.getOrNull()
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }?.takeIf { it.isNotEmpty() }
    }

    /** Blocking: the published, cached or fresh config. */
    fun loadServersInBackground() {
        (ConfigRepositoryProvider.get(this, hwid).load() as? ConfigLoadResult.Success)?.let { applyAcceptedConfig(it.accepted) }
    }

    /**
     * Refreshes on an IO thread; a failed refresh leaves the current lists unchanged.
     */
    suspend fun fetchAllServersSuspend() = withContext(Dispatchers.IO) {
        (ConfigRepositoryProvider.get(this@MainActivity, hwid).refresh() as? ConfigLoadResult.Success)?.let { applyAcceptedConfig(it.accepted) }
        Unit
    }

    /**
     * The user's saved auto-select hosts. Invalid JSON gives an empty set.
     */
    fun getUserAutoselectHosts(): Set<String> = runCatching {
        val a = JSONArray(PrefsManager.userAutoselectServers)
        (0 until a.length()).map { a.optString(it) }.toSet()
    }.getOrDefault(emptySet())

    /**
     * Delegates to the auto-select ping helper.
     */
    suspend fun pingServers(servers: List<ServerInfo>): List<Pair<ServerInfo, Long>> = connectAutoSelectResults(servers, this)

    /**
     * Measures wall-clock milliseconds for the TCP connect; any failure returns -1.
     */
    private fun tcpPing(host: String, port: Int, timeoutMs: Int): Long = try {
        val t0 = System.currentTimeMillis()
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        System.currentTimeMillis() - t0
    } catch (_: Exception) { -1L }

    /** TCP connect time in ms, -1 when unreachable. */
    suspend fun measureTcpPing(host: String, port: Int, timeoutMs: Int = 2000): Long =
        withContext(Dispatchers.IO) { tcpPing(host, port, timeoutMs) }

    /**
     * True when the TCP connect succeeded within the timeout.
     */
    fun tcpPingServer(host: String, port: Int, timeout: Int): Boolean = tcpPing(host, port, timeout) >= 0

    // ── UI ──

    fun updateUI(connected: Boolean = isConnected, connecting: Boolean = isConnecting) {
        // Views exist only with the older UI, so a headless instance updates nothing here.
        runOnUiThread {
            // Connecting wins over connected when both flags are set.
            statusText?.text = when {
                connecting -> "Подключение..."
                connected -> "Подключено: ${PrefsManager.activeServerName}"
                else -> "Отключено"
            }
        }
        // Asks the quick-settings tile to refresh as well.
        VpnTileService.requestUpdate(this)
    }

    /**
     * Also logs the text, so status changes show up in the logs even while headless.
     */
    fun uiStatus(text: String) {
        VpnLogger.d("status: $text")
        runOnUiThread { statusText?.text = text }
    }

    /**
     * A static status text; nothing animates.
     */
    fun startPlayfulTicker() = uiStatus("Подключение...")

    fun updateServiceNotification(text: String) = MyVpnService.updateNotification(text)

    fun updateLinkUI() = updateUI()

    /** Every cascade step failed: offer to send the logs (a toast while headless). */
    fun showBunkerWithLogsDialog(sslBlocked: Boolean = false) = runOnUiThread {
        // sslBlocked only changes the message text.
        val text = if (sslBlocked) "Защищённые соединения блокируются в этой сети." else "Ни один сервер не ответил."
        // A headless or finishing activity cannot host a dialog, so a toast is shown instead.
        if (neonHeadless || isFinishing) {
            Toast.makeText(applicationContext, "Не удалось подключиться. $text", Toast.LENGTH_LONG).show()
        } else {
            // The positive button sends only the logs, in the process scope.
            AlertDialog.Builder(this).setTitle("Не удалось подключиться").setMessage("$text Отправьте логи, чтобы мы разобрались.")
                .setPositiveButton("Отправить логи") { _, _ -> scope.launch { sendLogsOnlyCoroutine(false) } }
                .setNegativeButton("Закрыть", null).show()
        }
    }

    // ── API ──

    suspend fun protectedApiGet(path: String): String? = withContext(Dispatchers.IO) {
        // Returns null when the API call returns nothing; errors from the client propagate to the
        // caller.
        TenantApi.client(this@MainActivity).get(path, hwid)?.bodyText()
    }

    /**
     * Always sent as UTF-8 JSON.
     */
    suspend fun protectedApiPost(path: String, body: ByteArray): ProtectedApiResponse? = withContext(Dispatchers.IO) {
        TenantApi.client(this@MainActivity).post(path, hwid, body, "application/json; charset=utf-8")
    }

    /** Upload over the tunnel leg (while it is up), then the physical one: (sent, route label). */
    suspend fun twoStageSend(path: String, body: ByteArray, contentType: String? = null, quiet: Boolean? = null): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            // Legs are tried in the order uploadLegs returns them; the first non-null response
            // ends the loop.
            for (leg in TenantApi.uploadLegs(this@MainActivity)) {
                // A thrown error counts as a failed leg, and the next leg is tried.
                val r = runCatching { leg.post(path, hwid, body, contentType ?: "text/plain; charset=utf-8") }.getOrNull()
                if (r != null) return@withContext true to r.route.label
                // A null quiet flag still logs; only quiet = true silences the log.
                if (quiet != true) VpnLogger.w("twoStageSend $path: leg failed")
            }
            // Every leg failed.
            false to "none"
        }

    fun isAllowedHttpsWebUri(uri: Uri, hosts: Set<String>): Boolean =
        uri.scheme.equals("https", true) && uri.userInfo == null && uri.host?.lowercase() in hosts

    /**
     * The link check runs in the process scope, and the UI update happens on the main thread.
     */
    fun checkLinkStatus() {
        scope.launch {
            // An exception and a null answer both end up in the null branch.
            val linked = runCatching { NeonNet.refreshLink(hwid) }
            withContext(Dispatchers.Main) {
                // Three outcomes: linked, not linked, or no answer.
                when (linked.getOrNull()) {
                    true -> refreshLinkUiLinked { VpnLogger.i("checkLinkStatus: linked") }
                    false -> { refreshLinkUiUnlinked(); reportLinkCheckUnlinked { VpnLogger.i("checkLinkStatus: not linked") } }
                    null -> { refreshLinkUiNoAnswer(); reportLinkCheckNoAnswer { VpnLogger.w("checkLinkStatus: no answer") } }
                }
            }
        }
    }

    /**
     * Refreshes the link first, then redraws the traffic from the prefs, even when the refresh
     * failed.
     */
    fun refreshTrafficFromServer() {
        scope.launch {
            runCatching { NeonNet.refreshLink(hwid) }
            withContext(Dispatchers.Main) { updateBaseTraffic(PrefsManager.remainingGb); updateLinkUI() }
        }
    }

    /** POST /api/apk/heartbeat; the answer refreshes the remaining traffic and expiry. */
    fun sendHeartbeat(mode: String, uid: String?) {
        // Runs in the process scope, so it can outlive the instance that sent it.
        scope.launch {
            // A null uid is sent as JSON null.
            val body = JSONObject().put("device", hwid).put("mode", mode).put("uid", uid ?: JSONObject.NULL)
                .put("used_mb", (totalDownloadBytes + totalUploadBytes) / 1_048_576)
            // Any failure or null response ends without changes to the prefs.
            val j = runCatching { protectedApiPost("/api/apk/heartbeat", body.toString().toByteArray())?.let { JSONObject(it.bodyText()) } }.getOrNull()
                ?: return@launch
            // Only a present key updates remaining traffic, so a missing field keeps the old
            // value.
            if (j.has("remaining_gb")) PrefsManager.remainingGb = j.optDouble("remaining_gb").toFloat()
            j.optString("expires_at").takeIf { it.isNotEmpty() }?.let { PrefsManager.expiresAt = it }
            // Only logs the blocked and exhausted flags; this code acts on neither.
            VpnLogger.i("heartbeat $mode: blocked=${j.optBoolean("blocked")} exhausted=${j.optBoolean("limit_exhausted")}")
        }
    }

    /**
     * force defaults to the opposite of silent, so a user-started check forces a fetch.
     */
    fun runUpdateCheck(silent: Boolean, force: Boolean = !silent) {
        scope.launch {
            val m = (UpdateCoordinator.checkManifestBlocking(applicationContext, force) as? UpdateCoordinator.CheckResult.Found)?.manifest
            // With no update, a non-silent check that found a manifest says it is up to date. A
            // missing manifest shows nothing.
            if (m == null || !UpdatePolicy.isUpdateAvailable(397, m.version)) {
                if (!silent && m != null) withContext(Dispatchers.Main) { showLatestVersionToast() }
                return@launch
            }
            // A check that finds an update while a download runs returns without downloading.
            if (updateDownloading) return@launch
            updateDownloading = true
            // Blocking download and validation in the process scope. Its result, whatever it is,
            // goes to finishAutoDownload.
            val file = UpdateCoordinator.downloadAndValidate(applicationContext, m)
            withContext(Dispatchers.Main) {
                // The forced flag comes from UpdatePolicy.decide, which compares against the
                // manifest's minimum version.
                finishAutoDownload(file, m.version, m.changelog, UpdatePolicy.decide(397, m.version, m.minVersion).forced)
            }
        }
    }

    /** QR: a link token activates this device as a friend device; a TV code is shown. */
    private fun handleQr(content: String) {
        // Parsed against the current tenant. A null result means the code was not recognised.
        val link = TenantQr.parse(content, TenantManager.current(this))
        when {
            link == null -> Toast.makeText(this, "QR-код не распознан", Toast.LENGTH_LONG).show()
            // A link token activates this device as a friend device; a link without one shows its
            // TV code.
            link.token.isNotEmpty() -> scope.launch {
                val body = JSONObject().put("device", hwid).put("token", link.token).toString().toByteArray()
                try {
                    val r = withContext(Dispatchers.IO) {
                        // The predicate accepts codes 200 through 499 as answers, so client errors
                        // reach the handler with their body.
                        TenantApi.client(this@MainActivity).post("/api/apk/friend-activate", hwid, body, "application/json") { it.code in 200..499 }
                    }
                    // A null response passes a null code to the handler.
                    withContext(Dispatchers.Main) { FriendActivationHandler(r?.code, this@MainActivity, link.token, r?.bodyText().orEmpty()).run() }
                } catch (e: Exception) {
                    // Network or parse failures go to a separate handler on the main thread.
                    withContext(Dispatchers.Main) { FriendActivationFailureHandler(this@MainActivity, e).run() }
                }
            }
            else -> Toast.makeText(this, "Код телевизора: ${link.tvCode}", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Every intent action in this file is this prefix plus a short name.
         */
        private const val ACTION = "com.soltanex."
        /**
         * Stores full action names, so onCreate and onNewIntent compare them directly with the
         * intent action.
         */
        private val HEADLESS_ACTIONS = setOf("NEON_CONNECT", "NEON_DISCONNECT", "NEON_RECONNECT", "NEON_CHECK_UPDATE",
            "INSTALL_UPDATE", "TOGGLE_VPN", "NEON_QR_RESULT", "NEON_SEND_LOGS").map { ACTION + it }.toSet()
        /** Process-wide: the connect outlives the headless instance that started it. */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * The instance whose connect results still count; it is replaced by every connect, cascade
         * and disconnect.
         */
        @Volatile private var controller: MainActivity? = null
        /**
         * The latest connect job. Each new start receives it as prev, and disconnect cancels it.
         */
        @Volatile private var connectJob: Job? = null
        /**
         * The health watch; a new watch and disconnect each cancel it.
         */
        @Volatile private var healthJob: Job? = null
        /**
         * The stats loop; startStatsUpdate and stopStatsUpdate cancel it.
         */
        @Volatile private var statsJob: Job? = null
        /**
         * Set by the reconnect action and cleared by the next connectAccepted.
         */
        @Volatile private var reconnectTier = false
        /**
         * One streak for the process, so dead-server suspicion is counted across activity
         * instances.
         */
        private val deadServerStreak = DeadServerSuspectStreak()
        /**
         * Incremented for each reconnect and handed to NeonStopWaiter.
         */
        @Volatile var neonSelectionGeneration = 0L
        /** When a connect last ended in failure: the Neon ring's pending click ends with it. */
        @Volatile var connectEndedAt = 0L
        val ticketRetryInFlight = AtomicBoolean(false)
        /**
         * Held while a log upload runs, so repeated send requests get a toast instead.
         */
        val logSendInFlight = AtomicBoolean(false)
    }
}

/**
 * Exposes the lazy hwid through a function.
 */
fun MainActivity.getHwid(): String = hwid
