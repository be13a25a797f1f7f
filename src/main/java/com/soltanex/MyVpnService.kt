/*
 * Runs the device-wide VPN as three pieces per start: a TUN interface, an upstream core (Xray or
 * Hysteria) listening on a password-protected loopback SOCKS port, and hev, which carries TUN
 * traffic into that port. A start only reaches CONNECTED in commit after hev reports ready, so the
 * order is TUN, then upstream, then hev. Intents, network callbacks and timers become tasks on one
 * process-wide command queue. Each task checks its generation, so work from a stopped or
 * superseded episode is refused or rolled back. Headless starts build an ordered target list and
 * walk it as a cascade, with pinned retries, a hold while no physical network is proven, and a
 * timed retry hold once every target has failed. Runtime, progress, sequence and lease state live
 * in the companion object, so they outlast a single service instance.
 */
package com.soltanex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.Toast
import com.soltanex.neon.DeadServerAlertPolicy
import com.soltanex.neon.ManualTerminalAlertPolicy
import com.soltanex.neon.NeonActivity
import com.soltanex.neon.NeonDeadServer
import com.soltanex.neon.NeonManualTerminal
import com.soltanex.neon.ServerRepository
import com.soltanex.neon.SubscriptionDisplay
import hev.htproxy.TProxyService
import org.json.JSONArray
import org.json.JSONObject
import vpnr.ProtectSocket
import vpnr.Vpnr
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException

/**
 * The VPN service. Its start intents run one at a time on one command queue, in arrival order; a
 * stop is accepted at once (it moves the runtime generation, so a start still running becomes
 * stale) and cleaned up on the queue. It owns the runtime ([VpnRuntimeState]: TUN, upstream core,
 * hev) and the user-facing [ConnectionProgress] ([VpnProgressState]): OFF -> SWITCHING ->
 * CONNECTED, back to OFF on stop. The generation of the runtime is also the episode of
 * progress, of the committed transport and of the cascade bookkeeping.
 */
class MyVpnService : VpnService(), AutoStartCoordinator.Host {

    /** One upstream the core runs; [render] gives its config for a SOCKS session. */
    private class Upstream(
        val transport: String,
        val uid: String,
        val name: String,
        val host: String,
        val port: Int,
        val hysteria: Boolean = false,
        val render: (SocksSession) -> String,
    ) {
        /**
         * The last part of the key is the hex hash of "uid|host|port" (for uid a, host h and port
         * 443 the hashed text is "a|h|443"), so two rows sharing transport, host and port but not
         * uid get different keys, barring a hash collision.
         */
        val key = CandidateKey(transport, host, port, Integer.toHexString("$uid|$host|$port".hashCode()))
    }

    /**
     * Thrown from an upstream's render lambda or from the Hysteria warm gate to carry a specific
     * failure kind; startUpstream catches it and passes its reason and kind to failStart, while
     * any other throwable there becomes a CORE_FAILED linkage error.
     */
    private class StartFailed(val failure: NativeStartFailure, val reason: String) : Exception(reason)

    /**
     * Stop bookkeeping whose cleanup runs through the command queue; the executor throws
     * RejectedExecutionException when the queue does not accept the task, so StopLifecycle sees
     * the refusal instead of a teardown that never runs.
     */
    private val stops = StopLifecycle(
        runtime,
        Executor { if (!commands.submit { it.run() }) throw RejectedExecutionException("queue closed") },
        System::currentTimeMillis,
    ) { VpnLogger.i(it) }
    /**
     * Service-issued auto-start requests; submitAuto records each one here before submitting it,
     * so its later commit can be matched.
     */
    private val autoLedger = AutoStartLedger()
    /**
     * Admits or refuses auto starts and calls back into this service through the Host overrides at
     * the end of the class, such as dispatchStart, waitingPhysical and exhaustionHolding.
     */
    private val autoStart = AutoStartCoordinator(runtime, AutoOwnerAdmissionGate(), autoLedger, this)
    /**
     * Per-generation gate for physical network events: onPhysical asks it whether an event is
     * processed now or deferred into a grace window, and ownedPhysicalId reads its baseline.
     */
    private val physOwner = PhysicalNetworkOwner()
    /**
     * Turns physical events into verdicts that carry a before and an after identity, which
     * onPhysicalChange acts on.
     */
    private val physTracker = PhysicalEventTracker()
    /**
     * Usable physical networks by handle; insertion order makes firstOrNull the earliest still
     * listed, and putting an existing handle again keeps its place. registerNetwork and
     * replayGrace rebuild it from scratch.
     */
    private val known = LinkedHashMap<Long, PhysicalNetworkInfo>()
    /**
     * Remembers recent keep-live decisions, so a burst of events inside its window skips the
     * tunnel probe in onPhysicalChange.
     */
    private val coalescer = SameIdentityRebindCoalescer()
    private val hyPolicy = HysteriaWarmRecoveryPolicy()
    /**
     * Set while a Hysteria warm-recovery thread runs; the compareAndSet in onPhysicalChange keeps
     * at most one such thread alive.
     */
    private val hyLoopRunning = AtomicBoolean(false)

    /**
     * Set only when an upstream commits and cleared only by cleanup, so after a failed candidate
     * it still names the last committed upstream.
     */
    @Volatile private var current: Upstream? = null
    /**
     * True while a start is held for a physical network. failStart's held start or a lost network
     * sets it; proven recovery or cleanup clears it. While it is set, headlessStart gives up its
     * cascade and server blame follows WaitingPhysicalPolicy.
     */
    @Volatile private var waitingPhysical = false
    /**
     * Upstream a START_VPN intent described, kept for a later START_XRAY whose own intent yields
     * none; it is null for submarine starts.
     */
    private var pendingUpstream: Upstream? = null
    /**
     * Targets of the last accepted quick connect. dispatchStart runs them, the recovery dispatch
     * after a physical hold needs them non-empty, and an exhaustion retry falls back to them when
     * fresh targets come out empty.
     */
    private var quickTargets: List<Upstream> = emptyList()
    /**
     * Last status text, reused by ensureForeground so that going foreground again keeps the
     * current status rather than the initial one.
     */
    private var notificationText = "Подключение…"
    /**
     * MTU of the last TUN this instance built; writeHevConfig copies it into hev's tunnel section.
     */
    private var tunMtu = TunMtuPolicy.BASELINE_MTU
    /**
     * Whether netCallback is registered; registerNetwork runs for every generation but registers
     * the callback only when this is false.
     */
    private var netRegistered = false
    /**
     * Grace end for which a replay is already scheduled, so several deferred events in one window
     * schedule one replay.
     */
    private var replayAt = 0L
    /**
     * Proof from the last failStart, which headlessStart hands to the pinned-retry policy; a
     * failure that took no proof stores a default with no network handle.
     */
    @Volatile private var lastProof = PhysicalProofFacts(handlePresent = false)
    /**
     * Failure kind of the last failStart; headlessStart passes AUTH_REJECTED to the pinned-retry
     * policy as an explicit reject.
     */
    @Volatile private var lastFailure = NativeStartFailure.NONE

    /**
     * Callbacks arrive on a ConnectivityManager thread and only submit onPhysical to the command
     * queue, so network handling never runs alongside a start, a stop or another event.
     */
    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { commands.submit { onPhysical(network, lost = false) } }
        override fun onLost(network: Network) { commands.submit { onPhysical(network, lost = true) } }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // A capabilities change takes the same path with caps set, so physOwner and the
            // tracker can tell it apart from a newly available network.
            commands.submit { onPhysical(network, lost = false, caps = true) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Prefs and the logger are initialized before anything reads them; publishing instance
        // afterwards lets the companion's static calls reach this service.
        PrefsManager.ensureInitialized(this)
        VpnLogger.ensureInitialized(cacheDir)
        instance = this
        // The core's own sockets must bypass the tunnel.
        runCatching { Vpnr.setProtectFunc(ProtectSocket { fd -> protect(fd.toInt()) }) }
            .onFailure { VpnLogger.e("MyVpnService: core protect hook not set (jni_linkage)", it) }
    }

    /**
     * A stop is handled at once on the calling thread. Every other action gets a fresh sequence
     * number and is queued, possibly after waiting for the runtime lease or for a stop to settle.
     * START_NOT_STICKY means a killed service is not recreated without a new intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an intent with no action has nothing to dispatch.
        val action = intent?.action ?: return START_NOT_STICKY
        if (action == ACTION_STOP_VPN) {
            stop(intent)
            return START_NOT_STICKY
        }
        // A foreground start must reach the foreground promptly.
        if (action == ACTION_QUICK_CONNECT) ensureForeground()
        // The sequence is process-wide, so a stop withdraws commands sent to any instance.
        // Example: start 5 is queued, then a stop sets withdrawnUpTo to 5; when the task runs, 5 >
        // 5 is false and it is dropped, while start 6, sent after the stop, runs.
        val seq = sequence.incrementAndGet()
        val drop = Runnable { VpnLogger.w("SERVICE_COMMAND_DROPPED action=$action sequence=$seq") }
        // A command sent before a stop was accepted is withdrawn by it.
        val dispatch = Runnable { commands.submit { if (seq > withdrawnUpTo) handle(action, intent, seq) else drop.run() } }
        // A second instance waits for the runtime lease; a command during a stop waits for it to settle.
        if (runtimeLease.deferUntilOwned(this, dispatch, drop)) return START_NOT_STICKY
        // Deferred under the stop it arrived in: a later stop drops it, the stop's settling runs it.
        if (!stops.deferCommand(stopCount, dispatch, drop)) dispatch.run()
        return START_NOT_STICKY
    }

    /**
     * The system revoked the VPN; this goes straight to stopRuntime, without the
     * StopAuthorityPolicy check an ACTION_STOP_VPN intent passes through.
     */
    override fun onRevoke() {
        stopRuntime(StopOrigin.ON_REVOKE)
    }

    override fun onDestroy() {
        val s = runtime.snapshot()
        // Only a runtime with a live TUN, upstream or hev needs a stop; an idle service just drops
        // its network callback and lease.
        if (s.tunActive || s.upstreamActive || s.hevActive) stopRuntime(StopOrigin.ON_DESTROY)
        unregisterNetwork()
        runtimeLease.release(this)
        // A newer instance may already have replaced instance; only the instance being destroyed
        // clears it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun handle(action: String, intent: Intent, seq: Long) {
        // Runs on the command queue; every throwable a command raises is caught and logged here,
        // so none leaves this method.
        try {
            when (action) {
                ACTION_START_VPN -> startVpn(intent, seq)
                ACTION_START_XRAY -> {
                    // START_XRAY and submarine starts work on the generation START_VPN opened;
                    // they never open one of their own.
                    val gen = runtime.currentGeneration()
                    // upstreamFor already falls back to the legacy xhttp section, so
                    // pendingUpstream is only used when that section is missing too.
                    val up = upstreamFor(intent) ?: pendingUpstream
                    if (up == null) failStart(gen, null, "CONFIG_MISSING xray", NativeStartFailure.INVALID_ENDPOINT)
                    else {
                        ownership.onStartIntent(CascadeOwner.ACTIVITY.token, ACTION_START_XRAY, gen)
                        startUpstream(gen, up)
                    }
                }
                ACTION_START_SUBMARINE_XRAY, ACTION_START_NEW_SUBMARINE_XRAY -> {
                    val gen = runtime.currentGeneration()
                    // A missing extra, or one the codec decodes to null, fails the start as
                    // quarantined config before any core starts.
                    val snapshot = intent.getStringExtra("submarine_runtime_snapshot")?.let(SubmarineRuntimeSnapshotCodec::decode)
                    if (snapshot == null) failStart(gen, null, "CONFIG_PROFILE_QUARANTINED submarine", NativeStartFailure.INVALID_ENDPOINT)
                    else {
                        ownership.onStartIntent(CascadeOwner.ACTIVITY.token, action, gen)
                        // The resolved-IP extra is optional; only the legacy submarine profile
                        // uses it, ahead of the profile's forced IP.
                        startUpstream(gen, submarine(snapshot, intent.getStringExtra("submarine_resolved_ip")))
                    }
                }
                // An intent-driven hev start passes socksPort 0, so hev targets the generation's
                // own SOCKS session.
                ACTION_START_HEV -> startHev(runtime.currentGeneration(), restart = false)
                ACTION_STOP_HEV -> stopHev()
                ACTION_STOP_XRAY -> stopUpstream()
                ACTION_QUICK_CONNECT -> quickConnect(seq)
                else -> VpnLogger.w("MyVpnService: unknown action $action")
            }
        } catch (e: Throwable) {
            VpnLogger.e("MyVpnService: $action failed", e)
        }
    }

    // ── starts ──────────────────────────────────────────────────────────────

    /**
     * Accepts a start unless a stop withdrew it. Under the runtime lock, as is a stop's withdrawal:
     * a stop either withdraws the start or comes after its new generation and makes it stale.
     */
    private fun acceptStart(seq: Long): Boolean = synchronized(runtime) {
        // Equality counts as withdrawn, because withdrawnUpTo holds the last sequence issued
        // before the stop.
        if (seq <= withdrawnUpTo) return false
        // Accepting a start is what marks the VPN as wanted on; every later start failure, hold
        // and stop decision reads this flag.
        PrefsManager.vpnUserWantsOn = true
        stopOrigins.onAcceptedStart()
        true
    }

    private fun startVpn(intent: Intent, seq: Long) {
        // A submarine start keeps no pending upstream; its config arrives later with a submarine
        // intent.
        val submarine = intent.getBooleanExtra("submarine_mode", false)
        val from = current?.transport
        var switching = false
        val gen = synchronized(runtime) {
            if (!acceptStart(seq)) return VpnLogger.w("START_VPN withdrawn by a stop")
            // Idle or Failed begins a fresh generation, Stopping refuses, and any other phase is
            // treated as live and rebuilt.
            when (runtime.snapshot().phase) {
                VpnRuntimeState.Phase.Idle, VpnRuntimeState.Phase.Failed ->
                    if (runtime.beginStart()) runtime.currentGeneration() else return VpnLogger.w("START_VPN refused: runtime busy")
                VpnRuntimeState.Phase.Stopping -> return VpnLogger.w("START_VPN refused: runtime stopping")
                // A start over a live runtime is a switch: a new generation that keeps the TUN.
                else -> runtime.beginRebuild(keepTun = true).also { switching = true }
            }
        }
        // The superseded generation's upstream and hev go.
        if (switching) {
            // hev goes before the upstream it forwards to.
            stopHev()
            stopUpstream()
        }
        // A stop accepted after the lock was released has already moved the generation, so nothing
        // is built for this stale start.
        if (!fence.current(gen, gen)) return VpnLogger.w("START_VPN generation=$gen stale: stopped meanwhile")
        // Without the foreground the VPN cannot be kept, so the new generation is stopped instead
        // of left half-built.
        if (!ensureForeground()) return stopRuntime(StopOrigin.FOREGROUND_FAILED)
        pendingUpstream = if (submarine) null else upstreamFor(intent)
        ownership.onStartIntent(CascadeOwner.ACTIVITY.token, ACTION_START_VPN, gen)
        // A dispatch id and leader in the extras tie this start to a pending auto start, which is
        // then bound to the new generation.
        AutoDispatchHandoff.decode(intent.getLongExtra(AutoDispatchHandoff.EXTRA_DISPATCH_ID, AutoDispatchHandoff.NONE),
            intent.getLongExtra(AutoDispatchHandoff.EXTRA_DISPATCH_LEADER, AutoDispatchHandoff.NONE))?.let { autoStart.bindAttempt(it, gen, gen) }
        // Submarine starts report "submarine" as the target transport and other starts report the
        // pending upstream's, so progress can show a switch between transports.
        beginEpisode(gen, "start_vpn", from, if (submarine) "submarine" else pendingUpstream?.transport)
        establishTun(gen)
    }

    private fun beginEpisode(gen: Long, reason: String, from: String?, to: String?) {
        // Each episode resets the cascade owner and the network baseline for the new generation.
        // Progress shows a switch only when both transports are known and differ (reality to
        // xhttp, say); a first start or a same-transport rebuild gets plain SWITCHING with the
        // reason.
        cascadeOwner.beginGeneration(gen)
        // Network events are owned per generation: a switch or rebuild registers its own.
        registerNetwork(gen)
        NeonDeadServer.onGenerationAdvanced(gen, reason)
        if (from != null && to != null && from != to) progress.switching(gen, from, to)
        else progress.set(gen, ConnectionProgress.SWITCHING, reason)
        VpnLogger.i(RuntimeIdentity.marker(gen, gen, runtime.snapshot().phase, reason))
    }

    private fun establishTun(gen: Long): Boolean {
        // A TUN kept from a failed candidate is handed to the new generation.
        val owner = runtime.ownerOf(RuntimeResource.TUN)
        // The TUN is released from its older owner first so that the claim below can succeed for
        // gen.
        if (tunFd != null && owner != null && owner != gen) runtime.releaseDrained(RuntimeResource.TUN)
        val claim = runtime.claimTun(gen)
        // Returns false, without calling failStart, when the claim is refused; callers such as
        // fullStart then give up the attempt.
        if (!claim.owned) {
            VpnLogger.w("TUN_CLAIM result=${claim.marker} generation=$gen")
            return false
        }
        // A TUN kept across a switch or rebuild is reused as it is: no new interface and no
        // routing change.
        if (tunFd != null) return true
        val fd = try {
            buildTun().establish()
        } catch (e: Exception) {
            VpnLogger.e("tun_establish failed", e)
            null
        }
        if (fd == null) {
            // The claim is dropped so a later generation can claim the TUN afresh.
            runtime.releaseTun(gen)
            // establish() gives null when the VPN permission is gone.
            val reason = if (VpnService.prepare(this) != null) "VPN_PERMISSION_REQUIRED" else "tun_not_established"
            failStart(gen, null, reason, NativeStartFailure.CORE_FAILED)
            return false
        }
        // If a stop or a newer generation arrived during establish, the commit refuses and the new
        // descriptor is closed, so no interface outlives its generation.
        if (!runtime.commitOwned(RuntimeResource.TUN, gen) { tunFd = fd }) {
            fd.close()
            return false
        }
        return true
    }

    private fun buildTun(): Builder {
        val sdk = Build.VERSION.SDK_INT
        // Both ceiling flags are false, so the policy is always asked for the baseline case.
        tunMtu = TunMtuPolicy.effective(TunMtuPolicy.BASELINE_MTU, ceilingAllowed = false, ceilingApplied = false)
        VpnLogger.i(TunMtuPolicy.marker(tunMtu))
        val b = Builder().setSession(AppBrand.name(this)).setMtu(tunMtu)
            .addAddress(InetAddress.getByName(AndroidPrivateRoutePolicy.TUNNEL_ADDRESS), AndroidPrivateRoutePolicy.TUNNEL_PREFIX_LENGTH)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
        // When private blocks are excluded, the diagnostic LAN bypass is not considered at all;
        // only one of the two exclusions is ever applied.
        if (AndroidPrivateRoutePolicy.shouldExcludePrivateRoutes(true, sdk)) {
            AndroidPrivateRoutePolicy.PRIVATE_BLOCKS.forEach { (net, len) -> b.excludeRoute(IpPrefix(InetAddress.getByName(net), len)) }
        } else if (AndroidLanDiagnosticRoutePolicy.shouldBypassLocalPeer(BuildConfig.INTERNAL_DIAGNOSTICS, sdk, activeWifiOnTargetSubnet())) {
            b.excludeRoute(IpPrefix(InetAddress.getByName(AndroidLanDiagnosticRoutePolicy.LOCAL_TELEGRAM_PEER_NETWORK),
                AndroidLanDiagnosticRoutePolicy.LOCAL_TELEGRAM_PEER_PREFIX_LENGTH))
        }
        // Whitelisted and split-tunnel apps (and the app itself) go around the tunnel.
        val bypass = (if (PrefsManager.whitelistEnabled) PrefsManager.whitelistApps else emptySet()) +
            PrefsManager.splitTunnelApps + packageName
        // Each package goes through its own runCatching, because addDisallowedApplication throws
        // for a package that is not installed and one missing app would otherwise abort the whole
        // list.
        bypass.forEach { pkg -> runCatching { b.addDisallowedApplication(pkg) } }
        return b
    }

    /**
     * True only when the active network is Wi-Fi and one of its link addresses matches the
     * diagnostic target; a missing service, no active network or any exception gives false.
     */
    private fun activeWifiOnTargetSubnet(): Boolean = runCatching {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
            cm.getLinkProperties(net)?.linkAddresses.orEmpty()
                .any { AndroidLanDiagnosticRoutePolicy.isTargetWifiLinkAddress(it.address.address, it.prefixLength) }
    }.getOrDefault(false)

    private fun startUpstream(gen: Long, up: Upstream) {
        // Starts gen's upstream on a fresh loopback SOCKS session and commits it as the
        // generation's upstream. Every failure goes to failStart with a classified kind, and a
        // start that loses ownership during the native call stops the core it just launched.
        if (!fence.current(gen, gen)) return VpnLogger.w("UPSTREAM_REFUSED generation=$gen reason=stale_generation")
        val claim = runtime.claimUpstream(gen)
        if (!claim.startsNative) return VpnLogger.w("UPSTREAM_CLAIM result=${claim.marker} generation=$gen")
        // Each start gets a new port and new credentials; hev and the probes find them only
        // through socksSessions, which is published at commit.
        val session = SocksSession.create(gen, freePort())
        val error = try {
            val config = up.render(session)
            // Both cores report failure as an error string rather than an exception;
            // NativeStartFailurePolicy decides whether that string is a failure.
            if (up.hysteria) startHysteriaCore(gen, config, session) else Vpnr.startXray(config)
        } catch (e: StartFailed) {
            return failStart(gen, up, e.reason, e.failure)
        } catch (e: Throwable) {
            return failStart(gen, up, "jni_linkage ${e.javaClass.simpleName}", NativeStartFailure.CORE_FAILED)
        }
        val failure = NativeStartFailurePolicy.classify(error)
        if (failure != NativeStartFailure.NONE) return failStart(gen, up, error.orEmpty(), failure)
        // A stop or a newer start during the native start leaves this upstream unowned.
        if (!runtime.commitOwned(RuntimeResource.UPSTREAM, gen) { current = up; socksSessions.publish(session) }) {
            stopCore(up)
            return VpnLogger.w("UPSTREAM_STALE generation=$gen")
        }
        // Only a Reality upstream sets the mode that isVpnMode reports; any other transport clears
        // it.
        vpnMode = up.transport == "reality"
        // serverKey joins the selected uid with this candidate's key; commit reports health to
        // NeonDeadServer under it.
        serverKey = DeadServerAlertPolicy.serverKey(PrefsManager.selectedServerUid, up.key.text)
        // While connecting, the notification names the candidate; commit replaces that with the
        // bare name.
        showNotification("Подключение: ${up.name}")
    }

    private fun startHysteriaCore(gen: Long, config: String, session: SocksSession): String? {
        // The warm-up runs behind a gate that also checks gen is still current. FAIL and STALE are
        // thrown as StartFailed for startUpstream to report, and any other outcome lets the core
        // start, with its SOCKS listener on the session port and its log in filesDir.
        when (HysteriaWarmGate.run({ runtime.isCurrent(gen) }, { Vpnr.warmHysteria().isNullOrEmpty() })) {
            HysteriaWarmGate.Outcome.FAIL -> throw StartFailed(NativeStartFailure.WARM_GATE_REFUSED, "warm_gate")
            HysteriaWarmGate.Outcome.STALE -> throw StartFailed(NativeStartFailure.STALE, "stale_generation")
            else -> Unit
        }
        return Vpnr.startHysteria(config, "127.0.0.1:${session.port}", File(filesDir, "hysteria.log").path, "", true, "info", "", "")
    }

    /** Public so CascadeHevStart can start hev toward a given SOCKS port. */
    fun startHevSocks5Tunnel(microsocksPort: Long, httpPort: Long, restart: Boolean) {
        VpnLogger.i("HEV_START socks_port=$microsocksPort http_port=$httpPort restart=$restart")
        // The generation is read when the task runs on the queue, not when this is called. A
        // positive port is passed on, so hev targets that port instead of the session's own.
        commands.submit { startHev(runtime.currentGeneration(), restart, microsocksPort.toInt()) }
    }

    private fun startHev(gen: Long, restart: Boolean, socksPort: Int = 0) {
        // The outcome counts only if the leg still holds the verdict afterwards; otherwise it is
        // dropped without a log line or any action.
        val leg = HevStartLeg.open(gen)
        // A restart stops hev whatever generation owns it, before the new claim.
        if (restart) stopHev()
        val outcome = hevOutcome(gen, socksPort)
        if (!leg.takeVerdict()) return
        VpnLogger.i(HevStartOutcomePolicy.marker(outcome, gen, gen))
        when {
            // DUPLICATE is treated like READY and completes the start through commit.
            outcome == HevStartOutcome.READY || outcome == HevStartOutcome.DUPLICATE -> commit(gen)
            outcome.failed -> failStart(gen, current, "hev_start ${outcome.marker}", NativeStartFailure.CORE_FAILED)
            HevStartOutcomePolicy.cancelled(outcome) -> VpnLogger.w("HEV_START_CANCELLED generation=$gen")
        }
    }

    private fun hevOutcome(gen: Long, socksPort: Int): HevStartOutcome {
        // With no TUN the result is LOCAL_FAILED while gen is current, otherwise SUPERSEDED; the
        // same split applies when no SOCKS session shows up.
        val fd = tunFd ?: return if (runtime.isCurrent(gen)) HevStartOutcome.LOCAL_FAILED else HevStartOutcome.SUPERSEDED
        // hev forwards to this generation's SOCKS session: wait for it within the readiness budget.
        val budget = HevSocksReadiness.budgetMs(boat = current?.transport == "submarine")
        val started = System.currentTimeMillis()
        var session = socksSessions.forGeneration(gen)
        // Polls every 50 ms until a session appears, gen stops being current or the budget runs
        // out; a 2000 ms budget would mean about 40 polls. The command queue waits for this loop.
        while (session == null && runtime.isCurrent(gen) && System.currentTimeMillis() - started < budget) {
            Thread.sleep(50)
            session = socksSessions.forGeneration(gen)
        }
        VpnLogger.i(HevSocksReadiness.marker("socks_session", gen, budget, System.currentTimeMillis() - started,
            if (session != null) "ready" else "fail"))
        if (session == null) return if (runtime.isCurrent(gen)) HevStartOutcome.LOCAL_FAILED else HevStartOutcome.SUPERSEDED
        val claim = runtime.claimHev(gen)
        // A refused claim, for example hev owned by another generation, maps straight to an
        // outcome without touching the native side.
        if (!claim.startsNative) return HevStartOutcomePolicy.ofClaim(claim)
        val h339 = HevH339Policy.requested(current?.transport == "submarine", BuildConfig.INTERNAL_DIAGNOSTICS)
        // A port from startHevSocks5Tunnel redirects hev to it while keeping this session's
        // credentials.
        val target = if (socksPort > 0) session.copy(port = socksPort) else session
        TProxyService.TProxyStartService(writeHevConfig(target, h339).path, fd.fd)
        // With the diagnostic on, hev's stats right after start must pass the H339 gate and then
        // the H340 gate; the first rejection fails the start as LOCAL_FAILED and logs the time
        // since the session wait began.
        if (h339) {
            val stats = HevStatsSnapshot.from(TProxyService.TProxyGetStats())
            val gates = listOf(HevH339Policy.evaluate(stats).let { it.accepted to it.reason },
                HevH340Policy.evaluate(stats).let { it.accepted to it.reason })
            gates.firstOrNull { !it.first }?.let {
                VpnLogger.w(HevH339Policy.rejectMarker(it.second, stats, System.currentTimeMillis() - started))
                return HevStartOutcome.LOCAL_FAILED
            }
        }
        return HevStartOutcome.READY
    }

    private fun writeHevConfig(session: SocksSession, h339: Boolean): File {
        // The YAML overwrites the previous file each start. It carries the TUN's MTU and address,
        // the SOCKS target on loopback with the session's credentials, and a misc section from the
        // diagnostic profile that logs to hev.log in cacheDir.
        val profile = HevDiagnosticProfiles.resolve(PrefsManager.hevDiagnosticProfile, BuildConfig.INTERNAL_DIAGNOSTICS)
        val yaml = "tunnel:\n  mtu: $tunMtu\n  ipv4: ${AndroidPrivateRoutePolicy.TUNNEL_ADDRESS}\n" +
            "socks5:\n  port: ${session.port}\n  address: 127.0.0.1\n  udp: 'udp'\n" +
            "  username: '${session.username}'\n  password: '${session.password}'\n" +
            HevDiagnosticProfiles.renderMiscYaml(profile, File(cacheDir, "hev.log").path, h339) + "\n"
        return File(filesDir, "hev-socks5-tunnel.yaml").apply { writeText(yaml) }
    }

    /** The runtime of [gen] is complete: CONNECTED, committed, and told to its owners. */
    private fun commit(gen: Long) {
        // With no committed upstream there is nothing to mark connected.
        val up = current ?: return
        // What CONNECTED stands for is recorded before progress says so.
        val ok = fence.commit(gen, gen) {
            runtime.markRunning(gen).also {
                if (!it) return@also
                committed.commit(gen, up.transport, "${up.transport}/${up.uid}")
                PrefsManager.activeTransportDebug = committed.snapshot()?.debug.orEmpty()
                PrefsManager.activeServerName = up.name
                PrefsManager.lastConnectedTime = System.currentTimeMillis()
                progress.set(gen, ConnectionProgress.CONNECTED, "connected")
            }
        }
        // Owners hear of the success only when the fence passed: the cascade gets READY for this
        // key, auto start and the dead-server tracker learn of it, and the manual-terminal streak
        // resets.
        if (!ok) return VpnLogger.w("COMMIT_FENCED generation=$gen")
        ownership.release(gen, "connected")
        cascadeOwner.onOutcome(gen, up.key, CandidateOutcome.READY, "commit")
        autoStart.noteConnected(gen, gen)
        NeonDeadServer.onHealthy(serverKey, gen)
        NeonManualTerminal.resetStreak()
        showNotification(up.name)
        VpnTileService.requestUpdate(this)
        VpnLogger.i(RuntimeIdentity.marker(gen, gen, VpnRuntimeState.Phase.Running, up.key.text))
    }

    /**
     * A start of [gen] failed: the candidate gets its outcome, the generation's upstream and hev
     * go, progress is settled; a local fault that permits off stops the service, anything else
     * keeps the TUN and the foreground for the next candidate.
     */
    private fun failStart(gen: Long, up: Upstream?, reason: String, failure: NativeStartFailure) {
        // These flags, read at entry, decide the local-failure action, the held start and the
        // manual-terminal record below.
        val wantsOn = PrefsManager.vpnUserWantsOn
        val auto = PrefsManager.autoSelectServer
        // A candidate's failure is weighed against the phone's own internet: blame, the notice and
        // the pinned retry rest on that proof; with no network the start holds and blames no one.
        val facts = if (up == null || failure == NativeStartFailure.STALE || failure == NativeStartFailure.CANCELLED) null else physicalProof(gen)
        // ABSENT means no physical network at all, in which case the start may be held instead of
        // blamed.
        val absent = facts != null && PhysicalProofPolicy.classify(facts) == PhysicalVerdict.ABSENT
        val proof = ServerBlamePermitPolicy.decide(facts?.publicProven == true, failure == NativeStartFailure.AUTH_REJECTED)
        // While absent or already waiting, blame follows the waiting-physical rule for an internal
        // start; otherwise ServerBlamePermitPolicy decides from public reachability and from
        // whether the server rejected auth.
        val blame = if (absent || waitingPhysical) WaitingPhysicalPolicy.authorizesServerBlame(HoldRelease.INTERNAL_START)
            else ServerBlamePermitPolicy.permits(proof)
        // Stored for the next pinned-retry step of headlessStart.
        lastProof = facts ?: PhysicalProofFacts(handlePresent = false)
        lastFailure = failure
        VpnLogger.w(ServerBlamePermitPolicy.marker(if (blame) proof else ServerBlamePermitPolicy.Proof.NONE, gen, up?.key?.text))
        VpnLogger.w(EndpointBlamePolicy.marker(EndpointBlamePolicy.classify(failure), reason, auto, facts?.publicProven == true))
        up?.let { reportCandidateOutcome(gen, it.key, NativeStartFailurePolicy.outcome(failure), NativeStartFailurePolicy.stage(failure)) }
        // Only the failing generation's own upstream and hev are torn down; those owned by a newer
        // generation stay up.
        if (runtime.ownerOf(RuntimeResource.UPSTREAM) == gen) {
            up?.let(::stopCore)
            runtime.releaseDrained(RuntimeResource.UPSTREAM)
        }
        if (runtime.ownerOf(RuntimeResource.HEV) == gen) stopHev()
        val cls = LocalFailurePolicy.classify(reason)
        val action = LocalFailurePolicy.action(cls, wantsOn)
        VpnLogger.w(LocalFailurePolicy.marker(cls, reason, wantsOn, action))
        // The lambdas give the settle live values of intent and generation rather than the values
        // at entry.
        settlement.settle(gen, gen, AbortOutcome.FAILED, reason, { PrefsManager.vpnUserWantsOn }, { runtime.currentGeneration() }, { false })
        // Leaves the runtime in Failed, the phase headlessStart requires before it retries or
        // advances.
        runtime.failStart(gen)
        // A manual pick whose failure the policy deems terminal is recorded with its uid, name and
        // reason.
        if (up != null && ManualTerminalAlertPolicy.eligible(!auto, PrefsManager.selectedServerUid, blame, facts?.publicProven == true)) {
            NeonManualTerminal.record(up.uid, up.name, reason)
        }
        // The held start keeps a generation of its own, which owns the network events that end the hold.
        if (absent && wantsOn && !waitingPhysical && runtime.beginStart()) {
            val held = runtime.currentGeneration()
            registerNetwork(held)
            // Entered at most once per hold: a further failure while waitingPhysical is set opens
            // no additional generation.
            waitingPhysical = true
            progress.set(held, ConnectionProgress.WAITING_PHYSICAL, "physical_absent")
            VpnLogger.w(WaitingPhysicalPolicy.enterMarker(gen, held, PhysicalVerdict.ABSENT, up?.key?.text, "none"))
        }
        // A hard stop comes after all bookkeeping, with a stop origin derived from the failure
        // reason.
        if (action == ExhaustionHoldPolicy.Action.HARD_STOP) stopRuntime(StopOrigin.forStartFailure(reason))
    }

    /**
     * Proof of the phone's own internet: public probes on the physical network (the app's own
     * sockets go around the tunnel), cached per network for a short while.
     */
    private fun physicalProof(gen: Long): PhysicalProofFacts {
        // Without a ConnectivityManager the proof reports no network handle.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return PhysicalProofFacts(handlePresent = false)
        // Presence is chosen from the earliest known network, the active network and all networks,
        // in that order of arguments.
        val presence = RecoveryPhysicalEvidence.select(known.values.firstOrNull(), cm.activeNetwork?.let { physicalInfo(cm, it) },
            cm.allNetworks.mapNotNull { physicalInfo(cm, it) })
        VpnLogger.i(RecoveryPhysicalEvidence.marker(presence))
        val info = presence.info ?: return PhysicalProofFacts(handlePresent = false)
            .also { VpnLogger.i(PhysicalProofPolicy.proofMarker(PhysicalVerdict.ABSENT, it, gen)) }
        val base = PhysicalProofFacts(handlePresent = true, physical = PhysicalIdentity.of(info).label)
        // The cache is keyed by network identity: a fresh entry is returned at once, and WAIT
        // returns the presence facts without probing.
        val admission = proofCache.begin(System.currentTimeMillis(), info.identity)
        admission.entry?.let { return it.facts }
        if (admission.admission == PhysicalProofCache.Admission.WAIT) return base
        // The stamp captures generation, network, committed transport and user intent; it is taken
        // before the probes and compared after them.
        val stamp = { ProofStamp(runtime.currentGeneration(), info.identity, committed.snapshot()?.candidateTransport, PrefsManager.vpnUserWantsOn) }
        val taken = stamp()
        // Each probe runs on its own thread so the probes overlap; the get calls then wait for all
        // of them, so the caller blocks about as long as the slowest probe.
        val results = PublicProofNode.ALL.map { node -> FutureTask { publicProbe(node) }.also { Thread(it, "public-probe").start() } }
            .map { it.get() }
        results.forEach { VpnLogger.i(PublicReachabilityPolicy.publicMarker(it, base.physical, gen)) }
        val proven = PublicReachabilityPolicy.proven(results)
        val facts = PublicReachabilityPolicy.facts(base.copy(proverOk = proven, prover = if (proven) PhysicalProver.PUBLIC else PhysicalProver.NONE), results)
        // A proof taken across a change of network, generation or intent is not kept.
        if (stamp() == taken) proofCache.publish(System.currentTimeMillis(), info.identity, facts) else proofCache.abandon()
        VpnLogger.i(PhysicalProofPolicy.proofMarker(PhysicalProofPolicy.classify(facts), facts, gen))
        return facts
    }

    private fun publicProbe(node: PublicProofNode): PublicProbeResult {
        // Any HTTP status counts as HTTP_STATUS with its code and latency, redirects included
        // since they are not followed. Exceptions map to DNS, timeout, connect, TLS or a generic
        // error; the catch order matters because the final clause takes every other exception.
        val started = System.currentTimeMillis()
        val outcome = try {
            // The node's URL passes through the transport's override before the connection opens.
            val c = URL(AndroidProtectedApiTransport.overrideUrl(node.url)).openConnection() as HttpURLConnection
            c.connectTimeout = PublicReachabilityPolicy.PUBLIC_PROBE_TIMEOUT_MS
            c.readTimeout = PublicReachabilityPolicy.PUBLIC_PROBE_TIMEOUT_MS
            c.instanceFollowRedirects = false
            // The connection is closed whether or not reading the status throws.
            val status = try { c.responseCode } finally { c.disconnect() }
            return PublicProbeResult(node, PublicProbeOutcome.HTTP_STATUS, status, System.currentTimeMillis() - started)
        } catch (_: UnknownHostException) {
            PublicProbeOutcome.DNS_FAIL
        } catch (_: SocketTimeoutException) {
            PublicProbeOutcome.TIMEOUT
        } catch (_: ConnectException) {
            PublicProbeOutcome.CONNECT_FAIL
        } catch (_: SSLException) {
            PublicProbeOutcome.TLS_FAIL
        } catch (_: Exception) {
            PublicProbeOutcome.ERROR
        }
        return PublicProbeResult(node, outcome)
    }

    // ── QUICK_CONNECT (tile, widget) ────────────────────────────────────────

    private fun quickConnect(seq: Long) {
        // Refusals for subscription or missing targets come before acceptStart, so they leave the
        // user's VPN wish unchanged. After acceptance the targets are stored and an explicit auto
        // request goes to autoStart, which runs them through dispatchStart. A manual "bunker" pick
        // is passed to the subscription check as its own case.
        val manualBunker = !PrefsManager.autoSelectServer && PrefsManager.selectedServerUid == "bunker"
        if (!SubscriptionDisplay.canConnect(PrefsManager.expiresAt, PrefsManager.remainingGb, System.currentTimeMillis(), manualBunker)) {
            return leave("QUICK_CONNECT refused: ${SubscriptionDisplay.REFUSED_TEXT}")
        }
        val targets = headlessTargets()
        if (targets.isEmpty()) return leave("QUICK_CONNECT refused: no usable server")
        // A stop sent before this quick connect still withdraws it here, after the targets are
        // resolved.
        if (!acceptStart(seq)) return leave("QUICK_CONNECT withdrawn by a stop")
        quickTargets = targets
        val decision = submitAuto("quick_connect", AutoRequestKind.EXPLICIT, true)
        // A refusal takes the service down only when no TUN is up; with a TUN the running runtime
        // stays.
        if (decision.action == AutoStartAction.REFUSE && !runtime.snapshot().tunActive) leave("QUICK_CONNECT ${decision.reason}")
    }

    /** A start the service triggers itself, recorded in the ledger first so that its commit is matched. */
    private fun submitAuto(source: String, kind: AutoRequestKind, userRetry: Boolean): AutoStartDecision =
        autoStart.submit(AutoStartRequest(autoLedger.nextRequestId(), source, kind, userRetry).also(autoLedger::ensure))

    /** Ends a start that never began: out of the foreground, nothing to tear down. */
    private fun leave(reason: String) {
        // running is cleared before the foreground is removed, so isRunning and updateNotification
        // treat the service as gone; runtime state is not touched.
        VpnLogger.w(reason)
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        VpnTileService.requestUpdate(this)
    }

    /**
     * The headless cascade: each target in turn. The manual pick is pinned and gets one retry on
     * the evidence [PinnedRetryPolicy] names; with all targets failed the start holds
     * ([ExhaustionHoldPolicy]). True once a target committed.
     */
    private fun headlessStart(gen: Long, targets: List<Upstream>): Boolean {
        var g = gen
        // With auto-select off the single pick is pinned; auto candidates always advance.
        val pinned = !PrefsManager.autoSelectServer
        // Example with auto-select and targets A, B and C: A fails and advances since it is not
        // last, a new generation tries B, then C; when C fails it is last, so the cascade ends in
        // exhausted. A pinned target given RETRY_SAME gets one more generation, and the policy
        // sees retried set on its next failure.
        for ((i, up) in targets.withIndex()) {
            var retried = false
            while (true) {
                // fullStart is true only when the attempt ended CONNECTED.
                if (fullStart(g, up)) return true
                // Stopped meanwhile, or held for a network: its return dispatches the start again.
                if (runtime.snapshot().phase != VpnRuntimeState.Phase.Failed || !PrefsManager.vpnUserWantsOn || waitingPhysical) return false
                val step = if (!pinned) PinnedRetryPolicy.Step.ADVANCE else PinnedRetryPolicy.next(up.key.text, retried,
                    PinnedRetryPolicy.RecoveryEvidence.of(lastProof), explicitReject = lastFailure == NativeStartFailure.AUTH_REJECTED)
                VpnLogger.i(PinnedRetryPolicy.retrySameMarker(up.key.text, up.key.text, step == PinnedRetryPolicy.Step.RETRY_SAME))
                if (step == PinnedRetryPolicy.Step.HOLD || step == PinnedRetryPolicy.Step.ADVANCE && i == targets.lastIndex) {
                    return exhausted(runtime.currentGeneration())
                }
                // Each further attempt needs a generation of its own; if none can begin, the
                // cascade ends without entering the exhaustion hold.
                if (!runtime.beginStart()) return false
                g = runtime.currentGeneration()
                // ADVANCE leaves the inner loop for the next target; RETRY_SAME stays on the same
                // one.
                if (step == PinnedRetryPolicy.Step.ADVANCE) break
                retried = true
            }
        }
        // Reached only when the loop finishes without returning, for example with an empty target
        // list.
        return exhausted(runtime.currentGeneration())
    }

    private fun fullStart(gen: Long, up: Upstream): Boolean {
        // One full candidate attempt: open the episode, claim or reuse the TUN, drop any older
        // upstream and hev, start the upstream, and start hev if gen owns that upstream. Success
        // is read off progress, because startHev reports only through commit or failStart.
        ownership.onServiceLoopEntry("quick_connect", gen)
        beginEpisode(gen, "quick_connect", current?.transport, up.transport)
        if (!establishTun(gen)) return false
        stopHev()
        stopUpstream()
        startUpstream(gen, up)
        // A failed or stale upstream start has already gone through failStart or stopped its core,
        // so hev is not started.
        if (runtime.ownerOf(RuntimeResource.UPSTREAM) != gen) return false
        startHev(gen, restart = true)
        return progress.current() == ConnectionProgress.CONNECTED
    }

    /** Every target failed: a hard stop unless the user wants the VPN on, else the bounded hold. */
    private fun exhausted(gen: Long): Boolean {
        // Always returns false, so headlessStart reports no connection for both a hard stop and a
        // hold.
        val wantsOn = PrefsManager.vpnUserWantsOn
        val origin = StopOrigin.CASCADE_EXHAUSTED
        VpnLogger.w(ExhaustionHoldPolicy.stopEntryMarker(origin, wantsOn))
        if (ExhaustionHoldPolicy.decide(origin, wantsOn) == ExhaustionHoldPolicy.Action.HARD_STOP) {
            VpnLogger.w(ExhaustionHoldPolicy.hardStopMarker(origin, ""))
            stopRuntime(origin)
            return false
        }
        progress.set(gen, CascadeExhaustionPolicy.progressAfterExhaustion(wantsOn), ExhaustionHoldPolicy.EXHAUSTION_REASON)
        // A null arm means the controller opened no hold, so neither a timer nor a config refresh
        // follows.
        val arm = exhaustion.enter(System.currentTimeMillis()) ?: return false
        VpnLogger.w(ExhaustionHoldPolicy.holdEnterMarker(gen, ExhaustionHoldPolicy.EXHAUSTION_REASON))
        armRetry(arm)
        // One config refresh an exhaustion episode: the servers may have changed.
        val episode = exhaustion.generation()
        // The gate allows at most one refresh for each exhaustion episode; a skip is only logged.
        val d = exhaustionRefresh.tryBegin(episode, System.currentTimeMillis())
        if (d != ExhaustionConfigRefreshGate.Decision.START) VpnLogger.i(exhaustionRefresh.skipMarker(episode, d))
        else Thread({
            try {
                // The server lists are compared before and after the refresh, and only a change
                // triggers a CONFIG retry; finish runs even if the refresh throws, so the gate
                // reopens.
                val before = PrefsManager.allServersJson + PrefsManager.submarineServersJson
                ConfigRepositoryProvider.get(this, DeviceIdentity.hwid(this)).refresh()
                if (before != PrefsManager.allServersJson + PrefsManager.submarineServersJson) exhaustionRetry(ExhaustionRetryController.Trigger.CONFIG)
            } finally {
                exhaustionRefresh.finish()
            }
        }, "exhaustion-config").start()
        return false
    }

    private fun armRetry(arm: ExhaustionRetryController.Arm) {
        // The timer thread only calls exhaustionRetry, which admits the attempt and moves it onto
        // the queue; the token ties the firing to this arm, so the controller can reject an
        // outdated one.
        graceTimer.schedule({ exhaustionRetry(ExhaustionRetryController.Trigger.TIMER, arm.token) }, arm.delayMs, TimeUnit.MILLISECONDS)
    }

    /** One retry of the held start, as [ExhaustionRetryController] admits it; its end arms the next or waits for an event. */
    private fun exhaustionRetry(trigger: ExhaustionRetryController.Trigger, token: Long? = null) {
        // Admission happens on the caller's thread; the attempt itself runs on the command queue.
        if (exhaustion.admit(trigger, System.currentTimeMillis(), token) != ExhaustionRetryController.Admission.RUN) return
        // The attempt number is read at admission and carried into the queued task for its log
        // lines and settle.
        val attempt = exhaustion.attempts()
        commands.submit {
            VpnLogger.w(ExhaustionHoldPolicy.retryMarker(attempt, trigger, runtime.currentGeneration()))
            // Targets are rebuilt from the current config first; the stored quick-connect targets
            // are used only when that gives none.
            val targets = headlessTargets().ifEmpty { quickTargets }
            // Short-circuit order matters: nothing starts once the user no longer wants the VPN,
            // and headlessStart runs only if beginStart opened a generation.
            val connected = PrefsManager.vpnUserWantsOn && runtime.beginStart() && headlessStart(runtime.currentGeneration(), targets)
            // Success or user-off ends the hold; the exit is logged only when a hold was actually
            // cancelled.
            if (connected || !PrefsManager.vpnUserWantsOn) {
                if (exhaustion.cancel()) VpnLogger.i(ExhaustionHoldPolicy.holdExitMarker(if (connected) "connected" else "user_off", exhaustion.generation(), attempt))
                return@submit
            }
            // Otherwise the attempt settles: the controller may arm the next timer, or report that
            // it reached its cap.
            val settled = exhaustion.finish(System.currentTimeMillis(), attempt)
            settled.arm?.let(::armRetry)
            if (settled.result == ExhaustionRetryController.SettleResult.CAPPED) VpnLogger.w(ExhaustionHoldPolicy.capMarker())
        }
    }

    /**
     * What a headless start connects to. A manual pick is resolved by [ManualSelectionResolution]
     * (a pick that names no server turns auto-select on); auto-select orders the servers as the
     * cellular cascade does, then the first auto submarine.
     */
    private fun headlessTargets(): List<Upstream> {
        val servers = PrefsManager.allServersJson
        val subs = PrefsManager.submarineServersJson
        // Server JSON that cannot be parsed gives an empty record list, and entries that are not
        // objects are skipped.
        val records = runCatching { JSONArray(servers) }.getOrElse { JSONArray() }.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
        // The markers name the accepted config, as MainActivity's do.
        val sha = ConfigRepositoryProvider.current()?.configSha256.orEmpty()
        if (!PrefsManager.autoSelectServer) {
            val uid = PrefsManager.selectedServerUid
            when (val r = ManualSelectionResolution.resolve(servers, subs, uid)) {
                is ManualSelectionResolution.Resolution.Ambiguous -> {
                    VpnLogger.w(ManualSelectionResolution.ambiguousMarker(uid, r.matches.size, sha))
                    // An ambiguous pick gives no targets, which quickConnect reports as no usable
                    // server.
                    return emptyList()
                }
                is ManualSelectionResolution.Resolution.Missing -> {
                    VpnLogger.w(ManualSelectionResolution.autoFallbackMarker(uid, sha))
                    // A pick that names no server turns auto-select on and posts a toast on the
                    // main looper, then this call falls through to the auto ordering below,
                    // because this branch does not return.
                    ServerRepository.enableAuto()
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(this, ManualSelectionResolution.AUTO_FALLBACK_NOTICE, Toast.LENGTH_LONG).show()
                    }
                }
                ManualSelectionResolution.Resolution.NoPick -> Unit
                else -> {
                    // A resolved pick gives at most one target: its server row, or otherwise a
                    // submarine with that uid; if neither exists the list is empty.
                    val picked = r.startableUidOrNull().orEmpty()
                    val row = records.firstOrNull { TypedXhttpProfiles.uidOf(it) == picked }
                    return listOfNotNull(row?.let(::upstreamOf)
                        ?: SubmarineRuntimeSelector.headless(subs, false, picked)?.let { submarine(it, null) })
                }
            }
        }
        val cm = getSystemService(ConnectivityManager::class.java)
        // The active network's type decides the step order and whether the cascade is tiered.
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        val onWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val cellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        // The remaining-balance flag is passed to both the typed-candidate offer and the Reality
        // filter.
        val gigabytesLeft = PrefsManager.remainingGb > 0f
        val offer = AutoTypedXhttpCandidates.offer(servers, gigabytesLeft)
        offer.excluded.forEach { VpnLogger.i(AutoTypedXhttpCandidates.excludedMarker(it)) }
        // A Reality row joins only if it is entitled, offered for this network and balance, and
        // has a dial; a row with no dial is logged and dropped.
        val vless = records.filter {
            it.optString("transport") == "reality" && AutoTypedXhttpCandidates.entitled(it) &&
                CellularCascadeOrder.offered(it, cellular, gigabytesLeft) &&
                (CellularCascadeOrder.realityDial(it) != null).also { dial -> if (!dial) VpnLogger.i(CellularCascadeOrder.noDialMarker(TypedXhttpProfiles.uidOf(it))) }
        }
        val steps = CellularCascadeOrder.steps(onWifi)
        if (cellular) VpnLogger.i(CellularCascadeOrder.orderMarker(runtime.currentGeneration(), steps.first(), vless.size, offer.candidates.size, "quick_connect"))
        // Ordering is pass-major: every step of one pass comes before the next pass, and within a
        // pass the step order depends on Wi-Fi. Typed candidates are mapped back to their rows by
        // uid, and rows that build no upstream are dropped.
        val ordered = CellularCascadeOrder.passes(tiered = cellular).flatMap { pass ->
            steps.flatMap { step ->
                if (step == CellularCascadeOrder.Step.VLESS) vless.filter { CellularCascadeOrder.admits(pass, it) }.mapNotNull(::upstreamOf)
                else offer.candidates.filter { CellularCascadeOrder.admitsTyped(pass, it, offer.mobileUids) }
                    .mapNotNull { p -> records.firstOrNull { TypedXhttpProfiles.uidOf(it) == p.uid }?.let(::upstreamOf) }
            }
        }
        // The first auto submarine always comes last; only if everything else is empty does the
        // legacy xhttp section, when configured, become the only target.
        return (ordered + listOfNotNull(SubmarineRuntimeSelector.headless(subs, true, "")?.let { submarine(it, null) }))
            .ifEmpty { listOfNotNull(legacyXhttp()) }
    }

    // ── upstream configs ────────────────────────────────────────────────────

    /** START_VPN/START_XRAY: Reality from the vpn_* extras; otherwise the chosen server record. */
    private fun upstreamFor(intent: Intent): Upstream? {
        // With vpn_mode set, a Reality row is built from the intent alone, with the uid falling
        // back to the host, the port to 443 and the flow fixed.
        if (intent.getBooleanExtra("vpn_mode", false)) {
            val host = intent.getStringExtra("vpn_host").orEmpty()
            return upstreamOf(JSONObject().put("transport", "reality").put("uid", intent.getStringExtra("server_uid") ?: host)
                .put("name", PrefsManager.activeServerName.ifBlank { host }).put("host", host)
                .put("ip", intent.getStringExtra("vpn_ip").orEmpty()).put("port", intent.getIntExtra("vpn_port", 443))
                .put("sni", intent.getStringExtra("vpn_sni").orEmpty()).put("pbk", intent.getStringExtra("vpn_pbk").orEmpty())
                .put("sid", intent.getStringExtra("vpn_sid").orEmpty()).put("flow", "xtls-rprx-vision")
                .put("personal_vless", intent.getBooleanExtra("vpn_personal_vless", false))
                .put("personal_vless_profile", intent.getStringExtra("vpn_personal_vless_profile").orEmpty()))
        }
        // Otherwise the intent's uid, or the saved pick, is resolved; a blank result matches no
        // row, so the legacy xhttp section is used.
        val uid = ManualSelectionResolution.resolve(PrefsManager.allServersJson, PrefsManager.submarineServersJson,
            intent.getStringExtra("server_uid") ?: PrefsManager.selectedServerUid).startableUidOrNull().orEmpty()
        val servers = runCatching { JSONArray(PrefsManager.allServersJson) }.getOrElse { JSONArray() }
        return (0 until servers.length()).mapNotNull { servers.optJSONObject(it) }
            .firstOrNull { uid.isNotBlank() && TypedXhttpProfiles.uidOf(it) == uid }?.let(::upstreamOf) ?: legacyXhttp()
    }

    /** The config's single xhttp section (legacy), when there is one. */
    private fun legacyXhttp(): Upstream? = PrefsManager.xhttpDomain.takeIf { it.isNotBlank() }?.let { domain ->
        upstreamOf(JSONObject().put("transport", "xhttp").put("uid", "xhttp").put("name", "XHTTP").put("host", domain)
            .put("port", PrefsManager.xhttpPort).put("sni", PrefsManager.xhttpSni.ifBlank { domain })
            .put("path", PrefsManager.xhttpPath).put("mode", PrefsManager.xhttpMode))
    }

    private fun upstreamOf(o: JSONObject): Upstream? {
        // Returns null for an unknown transport or a typed profile that does not compile, and
        // callers drop those rows. Credentials are resolved inside render, at start time, so a
        // missing one fails the start as MISSING_CREDENTIAL rather than removing the row from the
        // targets.
        val uid = TypedXhttpProfiles.uidOf(o)
        val name = o.optString("name", uid)
        val host = o.optString("host")
        // The dial address falls back to the host when the row has no ip; the host itself stays
        // the key and display host.
        val ip = o.optString("ip").ifBlank { host }
        val port = o.optInt("port", 443)
        val project = TenantCredentials.activeProjectSlug(this)
        val device = PrefsManager.deviceUuid
        // A row without a transport counts as Reality when its security says reality
        // (case-insensitive); otherwise the transport stays empty and no branch matches.
        val transport = o.optString("transport").ifEmpty { if (o.optString("security").equals("reality", true)) "reality" else "" }
        return when (transport) {
            "reality" -> Upstream("reality", uid, name, host, port) { s ->
                val id = TenantCredentials.realityVlessId(TenantCredentials.isPersonalVless(o), o.optString("personal_vless_profile"), project, device)
                    ?: throw StartFailed(NativeStartFailure.MISSING_CREDENTIAL, "credential")
                // The fingerprint defaults to chrome when the row gives none.
                val reality = JSONObject().put("serverName", o.optString("sni")).put("publicKey", o.optString("pbk"))
                    .put("shortId", o.optString("sid")).put("fingerprint", o.optString("fp").ifBlank { "chrome" })
                xrayConfig(s, ip, port, id, JSONObject().put("network", "tcp").put("security", "reality").put("realitySettings", reality),
                    o.optString("flow"))
            }
            "xhttp" -> TypedXhttpProfiles.compileResult(o).profileOrNull()?.let { p ->
                Upstream("xhttp", p.uid, name, p.host, p.port) { s ->
                    val id = TypedXhttpProfiles.vlessId(p, project, device) ?: throw StartFailed(NativeStartFailure.MISSING_CREDENTIAL, "credential")
                    // The stream settings arrive as an object member, so they are wrapped in
                    // braces to parse them and then the inner streamSettings object is taken.
                    xrayConfig(s, p.ip.ifBlank { p.host }, p.port, id,
                        JSONObject("{${TypedXhttpProfiles.streamSettings(p)}}").getJSONObject("streamSettings"))
                }
            }
            // The launch payload of a headless Hysteria start, by the row's uid.
            "hysteria2" -> ManualHysteriaSelectionPolicy.headlessJson(JSONArray().put(o).toString(), uid, "")?.let { JSONObject(it) }?.let { h ->
                Upstream("hysteria2", uid, name, host, port, hysteria = true) { s ->
                    val auth = TenantHysteriaAuth.credential(h.opt("personalAuth") as? Boolean, device,
                        h.optString("pw").ifBlank { null }, project, h.optString("personalAuthRoute").ifBlank { null })
                    VpnLogger.i(auth.marker)
                    // An unusable credential fails this start, after the credential marker has
                    // been logged.
                    if (!auth.usable) throw StartFailed(NativeStartFailure.MISSING_CREDENTIAL, "credential")
                    // The server address prefers the payload's ip over the host, and the SNI falls
                    // back to the host.
                    JSONObject().put("server", "${h.optString("ip", host)}:$port").put("auth", auth.value)
                        .put("tls", JSONObject().put("sni", h.optString("sni").ifBlank { host }).put("insecure", h.optBoolean("insecure")))
                        .apply {
                            if (h.optString("obfs") == "salamander") put("obfs", JSONObject().put("type", "salamander")
                                .put("salamander", JSONObject().put("password", h.optString("obfsPw"))))
                        }
                        .put("congestion", JSONObject().put("type", PrefsManager.hysteriaCongestionMode))
                        .put("socks5", JSONObject().put("listen", "127.0.0.1:${s.port}").put("username", s.username).put("password", s.password))
                        .toString()
                }
            }
            else -> null
        }
    }

    /**
     * Every submarine upstream uses port 443. The dual profile renders its own config with the
     * whitelist and tunings, while the legacy profile becomes one VLESS outbound over xhttp and
     * TLS. A blank device uuid fails at render time, as does a legacy profile with no IP from
     * either the caller or the profile.
     */
    private fun submarine(snapshot: SubmarineRuntimeSnapshot, resolvedIp: String?): Upstream =
        Upstream("submarine", snapshot.uid, snapshot.name, snapshot.domain, 443) { s ->
            val device = PrefsManager.deviceUuid.ifBlank { throw StartFailed(NativeStartFailure.MISSING_CREDENTIAL, "credential") }
            val obfs = SubmarineObfsSpec.parse(PrefsManager.submarineObfsJson)
            when (val p = snapshot.profile) {
                is SubmarineRuntimeProfile.Dual -> SubmarineDualXrayConfig.render(p, s.port, s.username, s.password, device,
                    whitelistDomains(), obfs, SubmarineXhttpTunings.resolve(PrefsManager.submarinePostIntervalMs,
                        PrefsManager.submarineXudpConcurrency, BuildConfig.INTERNAL_DIAGNOSTICS))
                is SubmarineRuntimeProfile.Legacy -> {
                    // The caller's resolved IP takes precedence over the profile's forced IP.
                    val ip = resolvedIp ?: p.forcedIp ?: throw StartFailed(NativeStartFailure.INVALID_ENDPOINT, "endpoint_route")
                    xrayConfig(s, ip, 443, device, JSONObject().put("network", "xhttp").put("security", "tls")
                        .put("tlsSettings", JSONObject().put("serverName", p.domain).put("alpn", JSONArray().put(if (p.h3) "h3" else "h2")))
                        .put("xhttpSettings", JSONObject().put("host", p.domain).put("path", p.remotePath ?: "/")
                            .put("mode", "packet-up").put("extra", obfs.legacyXhttpExtra())))
                }
            }
        }

    /**
     * The built-in and the user's own domains, only while the whitelist is on; the set feeds
     * Xray's direct rule and the dual submarine config.
     */
    private fun whitelistDomains(): Set<String> =
        if (PrefsManager.whitelistEnabled) PrefsManager.whitelistDomains + PrefsManager.customWhitelistDomains else emptySet()

    /** Xray: a password SOCKS inbound on loopback, one VLESS outbound, whitelisted domains direct. */
    private fun xrayConfig(s: SocksSession, address: String, port: Int, id: String, stream: JSONObject, flow: String = ""): String {
        // flow is set only when given, such as xtls-rprx-vision from START_VPN's Reality row.
        val user = JSONObject().put("id", id).put("encryption", "none").apply { if (flow.isNotBlank()) put("flow", flow) }
        val rules = JSONArray()
        // The direct rule exists only for a non-empty whitelist; sorting keeps the output
        // identical for the same set.
        whitelistDomains().takeIf { it.isNotEmpty() }?.let {
            rules.put(JSONObject().put("type", "field").put("domain", JSONArray(it.toSortedSet())).put("outboundTag", "direct"))
        }
        // The proxy outbound is listed first, which makes it Xray's default for traffic no rule
        // matches; direct is reached only through the whitelist rule.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(JSONObject().put("listen", "127.0.0.1").put("port", s.port).put("protocol", "socks")
                .put("tag", "socks-in").put("settings", JSONObject().put("auth", "password").put("udp", true)
                    .put("accounts", JSONArray().put(JSONObject().put("user", s.username).put("pass", s.password))))))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("protocol", "vless").put("tag", "proxy").put("streamSettings", stream)
                    .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", address)
                        .put("port", port).put("users", JSONArray().put(user))))))
                .put(JSONObject().put("protocol", "freedom").put("tag", "direct")))
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", rules))
            .toString()
    }

    /**
     * Binds an ephemeral loopback port, closes it at once and returns its number for the core to
     * listen on.
     */
    private fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    // ── stops ───────────────────────────────────────────────────────────────

    private fun stop(intent: Intent) {
        // Only user stops take the diagnostics capture below, and user stops pass the authority
        // check.
        val userStop = intent.getBooleanExtra("user_stop", false)
        val source = intent.getStringExtra("stop_source")
        // The activity taking a candidate down before its next one is the rebuild the policy authorizes.
        val request = StopAuthorityPolicy.Request(userStop, authorizedRebuild = source == STOP_SOURCE_ACTIVITY_SWITCH, source = source ?: "internal")
        // While the VPN is wanted on, only the user or that rebuild stops it.
        if (!StopAuthorityPolicy.permitted(request, PrefsManager.vpnUserWantsOn)) {
            return VpnLogger.w("STOP_REFUSED source=${request.source} reason=${StopAuthorityPolicy.refusalReason(waitingPhysical)}")
        }
        // The flag is only logged; nothing here acts on it.
        if (intent.getBooleanExtra("keep_bunker_turn", false)) VpnLogger.i("STOP keep_bunker_turn=1 (no bunker runtime)")
        stopRuntime(StopOrigin.forActionStop(userStop, source))
        // The last user stop's markers, for the logs sent later; on the queue, after the teardown.
        if (userStop) commands.submit { LastDisconnectDiagnostics.capture(this, "user_stop source=${request.source}") }
    }

    private fun stopRuntime(origin: StopOrigin) {
        // The origin resolves to a cause and decides whether the stop clears the user's wish;
        // StopLifecycle then runs the withdraw step at once and the cleanup on the command queue.
        val decision = stopOrigins.resolve(origin)
        VpnLogger.i("STOP origin=${origin.marker} cause=${decision.cause.marker} exit=${decision.holdExitCause}")
        stops.request(withdraw = {
            synchronized(runtime) {
                // Under the same lock as acceptStart, every sequence issued so far is withdrawn:
                // with sequence at 7, commands 1 to 7 still queued will drop. stopCount moves on,
                // so commands deferred under this stop are grouped by it.
                withdrawnUpTo = sequence.get()
                stopCount++
                if (decision.clearsUserIntent) PrefsManager.vpnUserWantsOn = false
            }
            socksSessions.clear()
            autoStart.invalidate("stop_${origin.marker}")
        }, superseded = { stops.drainCommands(stopCount) }) { ticket -> cleanup(ticket) }
    }

    private fun cleanup(ticket: StopLifecycle.Ticket) {
        // Nothing runs unless the lifecycle enters this ticket.
        if (!stops.entered(ticket)) return
        // hev goes first, since it reads the TUN and writes into the upstream; then the upstream;
        // then the TUN, whose descriptor close takes the interface down.
        stops.boundary("teardown") {
            stopHev()
            stopUpstream()
            tunFd?.let { runCatching { it.close() } }
            tunFd = null
            runtime.releaseDrained(RuntimeResource.TUN)
        }
        stops.resourcesClosed(ticket)
        // Settling turns progress OFF and clears the committed transport, running, mode and server
        // key together.
        stops.settle(ticket) {
            progress.set(ticket.generation, ConnectionProgress.OFF, VpnProgressState.STOPPED_REASON)
            committed.clear()
            running = false
            vpnMode = false
            serverKey = ""
        }
        // After settling, the instance's hold flag, current upstream, exhaustion hold, dead-server
        // state and network callback are reset.
        waitingPhysical = false
        current = null
        if (exhaustion.cancel()) VpnLogger.i(ExhaustionHoldPolicy.holdExitMarker("stopped", exhaustion.generation(), 0))
        NeonDeadServer.dropAll("stopped")
        unregisterNetwork()
        autoStart.onTeardownComplete("stopped")
        // Commands that waited for this stop run now; with none, the service ends.
        if (stops.drainCommands(stopCount) == 0) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        VpnTileService.requestUpdate(this)
    }

    private fun stopHev() {
        // With no owner there is no hev to stop; a native stop error is ignored and the claim is
        // released anyway.
        if (runtime.ownerOf(RuntimeResource.HEV) == null) return
        runCatching { TProxyService.TProxyStopService() }
        runtime.releaseDrained(RuntimeResource.HEV)
    }

    private fun stopUpstream() {
        // Stops the core of the committed upstream when the upstream slot has an owner, then
        // releases the slot even if stopping failed.
        if (runtime.ownerOf(RuntimeResource.UPSTREAM) == null) return
        current?.let(::stopCore)
        runtime.releaseDrained(RuntimeResource.UPSTREAM)
    }

    /** A Hysteria teardown waits for a running warm-up to leave the slot (or runs once it does). */
    private fun stopCore(up: Upstream) {
        // Errors from either native stop are swallowed; an Xray stop runs directly, with no gate.
        runCatching {
            if (up.hysteria) HysteriaWarmGate.runExclusive(HysteriaWarmGate.EXCLUSIVE_DRAIN_MS) { Vpnr.stopHysteria() } else Vpnr.stopXray()
        }
    }

    // ── foreground and notifications ────────────────────────────────────────

    override fun ensureForeground(): Boolean = runCatching {
        // running is set only after startForeground succeeds; a failure is logged and gives false,
        // which startVpn turns into a FOREGROUND_FAILED stop.
        startForeground(NOTIFICATION_ID, notification(notificationText))
        running = true
    }.onFailure { VpnLogger.e("MyVpnService: foreground failed", it) }.isSuccess

    private fun showNotification(text: String) {
        // The text is stored first so that ensureForeground reuses it; it is posted only while
        // running, so a stopped service does not bring its notification back.
        notificationText = text
        if (running) getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        // The channel is created on every build; creating an existing channel again keeps it.
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent(this, NeonActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // The stop action sends STOP_VPN as a user stop from the notification, the kind of stop
        // permitted while the VPN is wanted on.
        val stop = PendingIntent.getService(this, 1, Intent(this, MyVpnService::class.java).setAction(ACTION_STOP_VPN)
            .putExtra("user_stop", true).putExtra("stop_source", StopOrigin.SOURCE_NOTIFICATION), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_nav_vpn).setContentTitle(AppBrand.name(this))
            .setContentText(text).setOngoing(true).setContentIntent(open)
            .addAction(Notification.Action.Builder(null as Icon?, "Отключить", stop).build())
            .build()
    }

    // ── physical network ────────────────────────────────────────────────────

    private fun registerNetwork(gen: Long) {
        // Runs for each generation: the owner and the tracker are rebaselined on the first usable
        // physical network, and known is reset to it.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val baseline = cm.allNetworks.mapNotNull { physicalInfo(cm, it) }.firstOrNull { it.usablePhysical }
        physOwner.register(gen, System.currentTimeMillis(), baseline)
        physTracker.register(gen, baseline?.let { PhysicalIdentity.of(it) })
        known.clear()
        baseline?.let { known[it.id] = it }
        if (netRegistered) return
        netRegistered = runCatching {
            // The INTERNET and NOT_VPN capabilities keep this service's own tunnel out of the
            // reported networks.
            cm.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), netCallback)
        }.isSuccess
    }

    private fun unregisterNetwork() {
        // A no-op when the callback is not registered, so cleanup and onDestroy may both call it.
        if (!netRegistered) return
        runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(netCallback) }
        netRegistered = false
    }

    private fun onPhysical(network: Network, lost: Boolean, caps: Boolean = false) {
        // Runs on the queue for each callback. A loss, or a network with no capabilities, counts
        // as lost; only a PROCESS action from physOwner continues to the tracker and the dispatch
        // policy.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val gen = runtime.currentGeneration()
        val now = System.currentTimeMillis()
        val id = network.networkHandle
        val info = if (lost) null else physicalInfo(cm, network)
        val action = when {
            info == null -> physOwner.onLost(gen, now, id)
            caps -> physOwner.onCapabilitiesChanged(gen, now, info)
            else -> physOwner.onAvailable(gen, now, info)
        }
        // Only usable physical networks enter known; a lost one leaves it.
        if (info == null) known.remove(id) else if (info.usablePhysical) known[id] = info
        // A deferred event is not acted on now; the replay at the end of its grace window takes
        // its place.
        if (action == PhysicalNetworkOwner.Action.DEFERRED) scheduleGraceReplay(gen)
        if (action != PhysicalNetworkOwner.Action.PROCESS) return
        // The next identity is the event's network when usable, else the earliest network still
        // known, else none, which onPhysicalChange treats as no network.
        val next = (info?.takeIf { it.usablePhysical } ?: known.values.firstOrNull())?.let { PhysicalIdentity.of(it) }
        val kind = if (caps) "caps" else "avail"
        val verdict = if (info == null) physTracker.onLost(gen, id, next) else physTracker.onSelection(gen, kind, id, next)
        val admission = PhysicalDispatchPolicy.admit(verdict, id)
        if (!admission.admits) {
            return VpnLogger.i(PhysicalDispatchPolicy.skippedMarker(admission, verdict, if (lost) "lost" else "avail", id, gen))
        }
        onPhysicalChange(gen, verdict)
    }

    /** Events deferred inside the grace window are replayed once, at its end. */
    private fun scheduleGraceReplay(gen: Long) {
        // With the window ending at 10500 and now at 10200 the replay waits 300 ms; a window that
        // has already ended replays at once.
        val endsAt = physOwner.graceEndsAt()
        if (replayAt == endsAt) return
        replayAt = endsAt
        // The timer thread only submits the replay; the replay itself runs on the queue.
        graceTimer.schedule({ commands.submit { replayGrace(gen) } },
            (endsAt - System.currentTimeMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }

    private fun replayGrace(gen: Long) {
        // The replay rebuilds known from the current network list rather than from the deferred
        // events, so it sees only the window's net result.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val all = cm.allNetworks.mapNotNull { physicalInfo(cm, it) }
        known.clear()
        all.filter { it.usablePhysical }.forEach { known[it.id] = it }
        val rep = physOwner.replay(gen, cm.activeNetwork?.let { physicalInfo(cm, it) }, all)
        val verdict = physTracker.onSelection(gen, "replay", rep?.id, rep?.let { PhysicalIdentity.of(it) })
        // The network the generation registered with, announced again, is no change.
        if (verdict.semantic == PhysEventSemantic.DUPLICATE || !PhysicalDispatchPolicy.admit(verdict, rep?.id).admits) return
        onPhysicalChange(gen, verdict)
    }

    /** No physical network: hold in WAITING_PHYSICAL (no server blame); one back: keep or recover the plane. */
    private fun onPhysicalChange(gen: Long, verdict: PhysEventVerdict) {
        val after = verdict.after
        if (after == null) {
            // A hold is entered once, and only by the current generation.
            if (!waitingPhysical && runtime.isCurrent(gen)) {
                waitingPhysical = true
                progress.set(gen, ConnectionProgress.WAITING_PHYSICAL, "physical_lost")
                VpnLogger.w(WaitingPhysicalPolicy.enterMarker(gen, gen, PhysicalVerdict.ABSENT, current?.key?.text,
                    PhysicalIdentity.label(verdict.before)))
            }
            return
        }
        val wasWaiting = waitingPhysical
        if (wasWaiting) {
            // Only a proven physical recovery ends the hold.
            val facts = physicalProof(gen)
            if (!PhysicalProofPolicy.recovered(facts)) return VpnLogger.w(PhysicalProofPolicy.unprovenMarker(current?.transport, gen))
            VpnLogger.i(PhysicalProofPolicy.recoveredMarker(gen, current?.transport, facts.physical))
            // The hold ends here only when the policy lets a proven physical recovery release it.
            if (WaitingPhysicalPolicy.releases(HoldRelease.PHYSICAL_PROVEN)) waitingPhysical = false
        }
        val up = current
        // With no committed upstream there is no plane to keep; only a stored quick connect may be
        // dispatched as a recovery.
        if (up == null) {
            // A quick connect that waited for a network may go now.
            val reason = WaitingPhysicalPolicy.RECOVERY_DISPATCH_REASON
            if (quickTargets.isNotEmpty() && WaitingPhysicalPolicy.dispatchPermitted(waitingPhysical, true, reason)) {
                submitAuto(reason, AutoRequestKind.RECOVERY, false)
            }
            return
        }
        val before = verdict.before
        // Hysteria recovers through its own loop; this event only feeds the policy and starts the
        // loop thread when none is running.
        if (up.hysteria) {
            val handover = before != null && HandoverPolicy.isClearTransportSwitch(before.transport, after.transport)
            hyPolicy.onNetworkEvent(after.identity, "physical-${verdict.semantic.marker}", System.currentTimeMillis(), handover)
            if (hyLoopRunning.compareAndSet(false, true)) {
                Thread({ try { hyRecovery().run() } finally { hyLoopRunning.set(false) } }, "hysteria-warm-recovery").start()
            }
            return
        }
        val now = System.currentTimeMillis()
        val s = runtime.snapshot()
        val coalesced = coalescer.coalesces(now, gen)
        // The tunnel probe runs only when the event is not coalesced and an upstream is active,
        // and inside the fence for gen.
        val probe = if (coalesced || !s.upstreamActive) null else fence.probe(gen, gen) {
            SocksTunnelProbe.httpsRequest("www.google.com", "/generate_204", timeoutMs = SameIdentityRebindPolicy.DATAPLANE_PROBE_TIMEOUT_MS)
        }
        // Liveness: all three pieces active, whether the probe answered ok, and one probe or none.
        val liveness = SameIdentityRebindPolicy.Liveness(s.tunActive && s.upstreamActive && s.hevActive,
            probe?.value?.ok == true, if (probe == null) 0 else 1, 0L, coalesced)
        val episode = committed.snapshot()?.episode ?: -1L
        // Whether the identity is the same before and after, together with liveness, decides
        // between keeping and rebuilding the committed episode, which is -1 when nothing is
        // committed.
        val decision = SameIdentityRebindPolicy.decideForNetEvent(episode, before?.identity == after.identity, liveness)
        VpnLogger.i(SameIdentityRebindPolicy.netEventMarker("physical_${verdict.semantic.marker}", episode, liveness, decision))
        if (decision == SameIdentityRebindPolicy.Decision.KEEP_LIVE) {
            coalescer.onKeepLive(now, gen)
            // A kept plane that ended a hold goes back to CONNECTED.
            if (wasWaiting) progress.set(gen, ConnectionProgress.CONNECTED, "physical_recovered")
        } else {
            rebuildUpstream(gen, up, "physical_recover")
        }
    }

    /** Restarts the upstream and hev of a live runtime in a new generation that keeps the TUN. */
    private fun rebuildUpstream(gen: Long, up: Upstream, reason: String) {
        // retire gives the next generation, which keeps the TUN, or null when gen is no longer the
        // one to retire.
        val next = fence.retire(gen, gen, keepTun = true) ?: return VpnLogger.w("REBUILD_REFUSED generation=$gen reason=$reason")
        stopHev()
        stopUpstream()
        beginEpisode(next, reason, up.transport, up.transport)
        startUpstream(next, up)
        // hev is started only if the new generation owns the upstream.
        if (runtime.ownerOf(RuntimeResource.UPSTREAM) == next) startHev(next, restart = true)
    }

    /**
     * The loop gets actions into this service, a wall clock, a sleep that returns false when
     * interrupted, and the logger.
     */
    private fun hyRecovery() = HysteriaWarmRecoveryLoop(hyPolicy, object : HysteriaWarmRecoveryLoop.Actions {
        // A cycle runs on the command queue and waits for it there; a null from onQueue (refused,
        // timed out or thrown) counts as false.
        override fun hysteriaCycle(): Boolean = onQueue {
            val up = current ?: return@onQueue false
            val session = socksSessions.current()
            // A cycle skips while a warm-up holds the slot.
            if (!HysteriaWarmGate.tryRunExclusive(HysteriaWarmGate.EXCLUSIVE_DRAIN_MS) { Vpnr.stopHysteria() }.ran) return@onQueue false
            // The restart reuses the current session's port and credentials; an invalid session
            // fails the cycle after the core has been stopped.
            session.valid && startHysteriaCore(runtime.currentGeneration(), up.render(session), session).isNullOrEmpty()
        } == true
        override fun probeRecovered(): Boolean = SocksTunnelProbe.httpsRequest("www.google.com", "/generate_204").ok
        override fun startWarm(reason: String): HysteriaWarmRecoveryLoop.WarmHandle {
            // The generation is captured when the warm-up is requested, so the gate reports STALE
            // once it moves.
            val gen = runtime.currentGeneration()
            return HysteriaWarmRecoveryLoop.WarmHandle {
                HysteriaWarmGate.run({ runtime.isCurrent(gen) }, { Vpnr.warmHysteria().isNullOrEmpty() })
            }
        }
        override fun runtimeGeneration(): Long = runtime.currentGeneration()
        override fun runtimeIsCurrent(generation: Long): Boolean = runtime.isCurrent(generation)
        override fun runtimeTearingDown(): Boolean = runtime.snapshot().stopping
        override fun bridgeFallback(reason: String) {
            // The fallback rebuilds the committed upstream on the queue, in the generation current
            // when the task runs.
            commands.submit { current?.let { rebuildUpstream(runtime.currentGeneration(), it, reason) } }
        }
        override fun userWantsOn(): Boolean = PrefsManager.vpnUserWantsOn
        override fun serviceRunning(): Boolean = running
    }, { System.currentTimeMillis() }, { ms ->
        try {
            Thread.sleep(ms)
            true
        } catch (_: InterruptedException) {
            false
        }
    }, { VpnLogger.i(it) })

    private fun <T> onQueue(block: () -> T): T? {
        // Runs block on the command queue and waits up to 30 s from the calling thread; gives null
        // when the queue refuses it, the wait times out or block throws.
        val task = FutureTask(block)
        if (!commands.submit { task.run() }) return null
        return runCatching { task.get(30, TimeUnit.SECONDS) }.getOrNull()
    }

    // ── AutoStartCoordinator.Host ───────────────────────────────────────────

    override fun userWantsOn(): Boolean = PrefsManager.vpnUserWantsOn
    override fun waitingPhysical(): Boolean = waitingPhysical
    override fun requestPhysicalRecheck(userRetry: Boolean) {
        VpnLogger.i(WaitingPhysicalPolicy.heldMarker(if (userRetry) HoldRelease.USER_RETRY else HoldRelease.TIMER,
            runtime.currentGeneration(), PrefsManager.vpnUserWantsOn))
        // Re-registering for the current generation takes a new network baseline and clears known.
        registerNetwork(runtime.currentGeneration())
    }
    override fun exhaustionHolding(): Boolean = exhaustion.isHolding
    // A start asked for while held is one retry, spaced like a network event.
    override fun runExhaustionRetry() = exhaustionRetry(ExhaustionRetryController.Trigger.NETWORK)
    override fun settledConnection(): Boolean = progress.current() == ConnectionProgress.CONNECTED
    /**
     * Live means a service cascade is still in flight by the claims and progress.
     */
    override fun episodeLive(): Boolean = CascadeOccupancy.serviceCascadeInFlight(ownership.claimSnapshot(), progress.current())
    override fun currentEpisode(): Long = runtime.currentGeneration()
    override fun dispatchStart(accepted: AcceptedAutoStart): Boolean {
        // With no stored targets nothing is dispatched; true means only that the queue accepted
        // the cascade, not that it connected.
        val targets = quickTargets.ifEmpty { return false }
        val gen = runtime.currentGeneration()
        autoStart.bindAttempt(accepted.ticket, gen, gen)
        return commands.submit { headlessStart(gen, targets) }
    }

    /**
     * Process-wide state, so a new service instance sees the same queue, sequence, runtime,
     * progress and TUN descriptor.
     */
    companion object {
        const val ACTION_START_VPN = "com.soltanex.START_VPN"
        const val ACTION_START_XRAY = "com.soltanex.START_XRAY"
        const val ACTION_START_SUBMARINE_XRAY = "com.soltanex.START_SUBMARINE_XRAY"
        const val ACTION_START_NEW_SUBMARINE_XRAY = "com.soltanex.START_NEW_SUBMARINE_XRAY"
        const val ACTION_START_HEV = "com.soltanex.START_HEV"
        const val ACTION_STOP_HEV = "com.soltanex.STOP_HEV"
        const val ACTION_STOP_XRAY = "com.soltanex.STOP_XRAY"
        const val ACTION_STOP_VPN = "com.soltanex.STOP_VPN"
        const val ACTION_QUICK_CONNECT = "com.soltanex.QUICK_CONNECT"
        /**
         * The stop_source that authorizes a stop as the activity's rebuild rather than a plain
         * stop.
         */
        const val STOP_SOURCE_ACTIVITY_SWITCH = "activity_switch"
        private const val CHANNEL = "vpn"
        private const val UPDATE_CHANNEL = "updates"
        private const val NOTIFICATION_ID = 1
        /**
         * Update notices use their own channel and id, so they never replace the VPN's
         * notification.
         */
        private const val UPDATE_NOTIFICATION_ID = 2

        /** One queue for the process: commands of every instance run in order on it. */
        private val commands = SerializedCommandQueue("vpn-commands")
        /**
         * A single daemon thread for delayed work, namely grace replays and exhaustion retry
         * timers; it only hands tasks on toward the command queue.
         */
        private val graceTimer = Executors.newSingleThreadScheduledExecutor { Thread(it, "vpn-net-grace").apply { isDaemon = true } }
        /**
         * Numbers every non-stop command; a stop reads its value to withdraw everything issued so
         * far.
         */
        private val sequence = AtomicLong()
        @Volatile private var withdrawnUpTo = 0L
        /**
         * Count of accepted stops; commands deferred during a stop are tagged with it, so a later
         * stop drops them.
         */
        @Volatile private var stopCount = 0L
        private val runtime = VpnRuntimeState()
        private val progress = VpnProgressState()
        private val committed = CommittedTransportState()
        private val ownership = CascadeAttemptOwnership()
        private val cascadeOwner = AutoCascadeOwner()
        /**
         * Settles an aborted start across the runtime, the attempt ownership and progress
         * together.
         */
        private val settlement = AbortSettlement(runtime, ownership, progress)
        /**
         * Passes work for a generation only while it is current and judges it together with the
         * user's intent.
         */
        private val fence = RuntimeCommitFence(runtime, { runtime.currentGeneration() }, { PrefsManager.vpnUserWantsOn })
        private val runtimeLease = ServiceRuntimeLease()
        private val exhaustion = ExhaustionRetryController()
        private val proofCache = PhysicalProofCache()
        private val exhaustionRefresh = ExhaustionConfigRefreshGate()
        private val stopOrigins = TerminalStopOriginMemory()
        @Volatile private var instance: MyVpnService? = null
        @Volatile private var running = false
        @Volatile private var vpnMode = false
        @Volatile private var serverKey = ""
        /**
         * In the companion, so a kept TUN outlives an instance; it is set only through
         * runtime.commitOwned and cleared by cleanup.
         */
        @Volatile private var tunFd: ParcelFileDescriptor? = null

        /** The SOCKS session of the running upstream (SocksTunnelProbe, OwnTunnelApiTransport). */
        @JvmField
        val socksSessions = SocksSessionHolder()

        /** [network] as the physical-network rules see it; null without capabilities. */
        @JvmStatic
        fun physicalInfo(cm: ConnectivityManager, network: Network): PhysicalNetworkInfo? {
            // A network with no capabilities gives null, which onPhysical treats as lost.
            val caps = cm.getNetworkCapabilities(network) ?: return null
            // Wi-Fi is checked first, so a network reporting both Wi-Fi and cellular counts as
            // Wi-Fi.
            val transport = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> PhysicalNetworkInfo.Transport.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> PhysicalNetworkInfo.Transport.CELLULAR
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> PhysicalNetworkInfo.Transport.ETHERNET
                else -> PhysicalNetworkInfo.Transport.OTHER
            }
            // The network handle is the id that known, physOwner and ownedPhysicalId key on.
            return PhysicalNetworkInfo(network.networkHandle, network.toString(), transport,
                vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }

        /** The physical network the running service's callback holds, for the API's network pick. */
        @JvmStatic
        fun ownedPhysicalId(): Long? = instance?.physOwner?.baseline()?.id

        @JvmStatic fun isRunning(): Boolean = running
        /** The app has no bunker runtime (Tenant.allowsLegacyBunker is off). */
        @JvmStatic fun isBunkerMode(): Boolean = false
        @JvmStatic fun isVpnMode(): Boolean = vpnMode
        @JvmStatic fun currentProgress(): ConnectionProgress = progress.current()
        @JvmStatic fun progressSnapshot(): VpnProgressState.Snapshot = progress.snapshot()
        @JvmStatic fun committedTransport(): CommittedTransportState.Snapshot? = committed.snapshot()
        /**
         * True while any TUN descriptor is held, whichever generation owns it.
         */
        @JvmStatic fun ownTunEstablished(): Boolean = tunFd != null
        @JvmStatic fun activeRuntimeGeneration(): Long = runtime.currentGeneration()
        @JvmStatic fun activeServerKey(): String = serverKey
        /** A project switch's wait (ProjectSwitchTeardown): the service gone, its stop settled and the runtime drained. */
        @JvmStatic fun teardownDrained(): Boolean =
            ProjectSwitchTeardown.drained(instance == null, instance?.stops?.pending() == true, runtime.snapshot())
        @JvmStatic fun teardownTunClosed(): Boolean = ProjectSwitchTeardown.tunClosed(instance == null, runtime.snapshot())

        /** The notification text, shown only through a live service. */
        @JvmStatic
        fun updateNotification(text: String) {
            // The text is posted only when the policy routes updates through a live service;
            // without an instance nothing is shown.
            if (NotificationRefreshPolicy.route(running) == NotificationRefreshPolicy.Route.UPDATE_VIA_LIVE_SERVICE) {
                instance?.showNotification(text)
            }
        }

        /** A candidate's outcome for the cascade's bad-candidate bookkeeping ([generation] is the episode). */
        @JvmStatic
        fun reportCandidateOutcome(generation: Long, key: CandidateKey, outcome: CandidateOutcome, detail: String): Any? =
            cascadeOwner.onOutcome(generation, key, outcome, detail)

        @JvmStatic
        fun cancelUpdateReadyNotification(context: Context) {
            // Cancels only the update notice; the VPN notification uses a different id.
            context.getSystemService(NotificationManager::class.java)?.cancel(UPDATE_NOTIFICATION_ID)
        }

        @JvmStatic
        fun postUpdateReadyNotification(context: Context, version: Int, changelog: String, apkPath: String, forced: Boolean) {
            // Without a NotificationManager nothing is posted.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(NotificationChannel(UPDATE_CHANNEL, "Обновления", NotificationManager.IMPORTANCE_DEFAULT))
            // The version is the request code, so each version gets a distinct PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the APK path for the same version.
            val install = PendingIntent.getActivity(context, version, Intent(context, MainActivity::class.java)
                .setAction("com.soltanex.INSTALL_UPDATE").putExtra("update_apk_path", apkPath)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // A forced update stays ongoing and is not auto-cancelled, while any other one goes
            // away on tap; a blank changelog falls back to the tap-to-install text.
            nm.notify(UPDATE_NOTIFICATION_ID, Notification.Builder(context, UPDATE_CHANNEL).setSmallIcon(R.drawable.ic_nav_vpn)
                .setContentTitle("Обновление готово: версия $version")
                .setContentText(changelog.ifBlank { "Нажмите, чтобы установить" })
                .setStyle(Notification.BigTextStyle().bigText(changelog))
                .setOngoing(forced).setAutoCancel(!forced).setContentIntent(install).build())
        }
    }
}
