package com.soltanex.neon

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import com.soltanex.MainActivity
import com.soltanex.NotificationPermissionPolicy
import com.soltanex.PrefsManager
import com.soltanex.TenantManager
import com.soltanex.TenantPickerActivity
import com.soltanex.TvMode
import com.soltanex.VpnLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Neon UI host. This Activity hosts the Compose surface and delegates
 * connect/disconnect to MainActivity via intents.
 */
class NeonActivity : ComponentActivity() {

    /**
     * Holds the requested state across the system VPN consent screen. It is set only when
     * VpnService.prepare returns a consent intent.
     */
    private var pendingConnectState: NeonVpnState? = null

    /**
     * Registered at construction because an ActivityResultLauncher must be registered before the
     * activity reaches STARTED.
     */
    private val vpnPermission: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // The stashed state is used once (only if consent was given) and then cleared, so a
            // refusal or a later result cannot replay an old connect.
            if (result.resultCode == RESULT_OK) pendingConnectState?.let { launchNeonConnect(it) }
            pendingConnectState = null
        }

    private val notifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            VpnLogger.i(NotificationPermissionPolicy.marker(if (granted) "granted" else "denied", "neon_result", true))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate, as the androidx splash screen requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // No brand pinned yet: hand off to the brand picker, forwarding the
        // launch data. finish() so this Activity leaves no back-stack entry.
        if (!TenantManager.isPinned(this)) {
            startActivity(
                Intent(this, TenantPickerActivity::class.java)
                    .setData(intent?.data)
            )
            finish()
            return
        }
        // Android TV devices use the TV-native shell instead of the phone UI.
        if (TvMode.isTv(this)) {
            // NEW_TASK with CLEAR_TASK makes the TV shell the root of a fresh task and removes
            // this task.
            startActivity(
                Intent(this, TvActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
            return
        }
        // Restore prefs + account-link status before the first frame.
        PrefsManager.init(this)
        NeonBindStatus.restore()
        NeonNet.initCtx(this)
        // One-time forced switch to Whitelist mode, guarded by a migration marker
        // so a later opt-out by the user sticks.
        if (!PrefsManager.whitelistForcedV235) {
            PrefsManager.alwaysWhitelistMode = true
            PrefsManager.whitelistForcedV235 = true
        }
        // Init the session log before any connect logging.
        try { VpnLogger.init(cacheDir) } catch (_: Throwable) {}

        enableEdgeToEdge()
        val ic = WindowCompat.getInsetsController(window, window.decorView)
        ic.isAppearanceLightStatusBars = false
        ic.isAppearanceLightNavigationBars = false

        val demo = intent?.getStringExtra("neon_demo")
        setContent {
            NeonApp(
                demoState = demo,
                onConnect = { connect(it) },
                onDisconnect = { disconnect() },
            )
        }
        // POST_NOTIFICATIONS (Android 13+) is asked once, a moment after the first frame; the marker stays set.
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        val ask = NotificationPermissionPolicy.decide(Build.VERSION.SDK_INT, granted, PrefsManager.notifPermissionPrompted)
        VpnLogger.i(NotificationPermissionPolicy.marker(ask.name, "neon_start", PrefsManager.notifPermissionPrompted))
        if (ask == NotificationPermissionPolicy.Action.ASK) window.decorView.postDelayed({
            if (!isFinishing) {
                PrefsManager.notifPermissionPrompted = true
                notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }, NotificationPermissionPolicy.PROMPT_DELAY_MS)
    }

    override fun onStart() {
        super.onStart()
        isForeground = true
        if (!TenantManager.isPinned(this)) return
        // Poll the account link while a bind is pending and still unlinked.
        startBindPolling()
        // Bump the per-start revision so the update surface re-polls on return.
        NeonUpdateSurface.resumeRev++
        // Inbox poll + link refresh, throttled to once a minute.
        val nowMs = System.currentTimeMillis()
        // lastInboxPollMs starts at 0, so the first start in a process always polls. After that it
        // polls at most once per 60 000 ms.
        if (nowMs - lastInboxPollMs > 60_000L) {
            lastInboxPollMs = nowMs
            // This coroutine is not tied to the activity and keeps running after onStop. Each call
            // has its own catch, so an inbox failure does not skip the link refresh.
            CoroutineScope(Dispatchers.IO).launch {
                try { InboxStore.poll(applicationContext) } catch (_: Throwable) {}
                try { NeonNet.refreshLink(NeonNet.hwid(applicationContext)) } catch (_: Throwable) {}
            }
        }
    }

    // Stop the bind-link poll as soon as the activity backgrounds.
    override fun onStop() {
        isForeground = false
        // Cleared to null so the next onStart begins a fresh poll.
        bindPollJob?.cancel(); bindPollJob = null
        super.onStop()
    }

    // Foreground-poll handle for the pending account bind.
    private var bindPollJob: Job? = null

    // While a bind is pending and the account is not linked yet, refresh the
    // link status every 3s until it is linked or the bind is no longer pending.
    private fun startBindPolling() {
        // Cancelling first keeps at most one poll loop alive.
        bindPollJob?.cancel()
        if (!(NeonBindStatus.pending && !PrefsManager.isLinked)) {
            return
        }
        bindPollJob = CoroutineScope(Dispatchers.IO).launch {
            // Re-checked once the coroutine starts, because the bind may have resolved in the
            // meantime.
            if (!isActive || !NeonBindStatus.pending || PrefsManager.isLinked) return@launch

            // Each refresh attempt is wrapped in startWindow/clearWindow on the main thread. The
            // window stays closed during the 3 s wait.
            withContext(Dispatchers.Main) { NeonBindStatus.startWindow() }

            while (true) {
                val linked = runCatching {
                    NeonNet.refreshLink(NeonNet.hwid(applicationContext))
                }.getOrDefault(false)
                if (linked || PrefsManager.isLinked) {
                    withContext(Dispatchers.Main) {
                        NeonBindStatus.pending = false
                        NeonBindStatus.clearWindow()
                    }
                    break
                }
                withContext(Dispatchers.Main) { NeonBindStatus.clearWindow() }
                // delay is cancellable, so cancelling the job in onStop ends the loop here.
                delay(3_000L)
                // Exits when the job is cancelled, the bind stops pending, or the device links.
                // The window is already closed at this point.
                if (!isActive || !NeonBindStatus.pending || PrefsManager.isLinked) break
                withContext(Dispatchers.Main) { NeonBindStatus.startWindow() }
            }
        }
    }

    private fun connect(state: NeonVpnState) {
        // Only a linked device with a UUID may connect.
        if (!PrefsManager.isLinked) return
        if (PrefsManager.deviceUuid.isEmpty()) return
        // Counts as a manual bunker choice only when auto-select is off.
        val manualBunker =
            !PrefsManager.autoSelectServer && PrefsManager.selectedServerUid == "bunker"
        // Refuse before any VPN permission prompt when the subscription allows no connect.
        if (!SubscriptionDisplay.canConnect(
                PrefsManager.expiresAt,
                PrefsManager.remainingGb,
                System.currentTimeMillis(),
                manualBunker,
            )
        ) {
            VpnLogger.i("neonConnect: refused before launch - subscription expired, 0 GB")
            Toast.makeText(
                this,
                "Подписка закончилась и трафик исчерпан — продлите во вкладке «Оплата»",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Returns null once consent is already granted. Otherwise it returns the consent intent to
        // launch.
        val perm = VpnService.prepare(this)
        if (perm != null) {
            pendingConnectState = state
            vpnPermission.launch(perm)
            return
        }
        launchNeonConnect(state)
    }

    private fun launchNeonConnect(state: NeonVpnState) {
        // Stamp the connect request time so session timers measure this session.
        state.connectRequestedAt = System.currentTimeMillis()
        // A new user intent: the manual-terminal notice of an earlier connect goes, its streak counts on.
        NeonManualTerminal.beginUserIntent("user_connect")
        val connectIntent = Intent(this, MainActivity::class.java).apply {
            action = "com.soltanex.NEON_CONNECT"
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        startActivity(connectIntent)
    }

    private fun disconnect() {
        val disconnectIntent = Intent(this, MainActivity::class.java).apply {
            action = "com.soltanex.NEON_DISCONNECT"
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        startActivity(disconnectIntent)
    }

    companion object {
        // Throttle for the inbox poll on start (process-lifetime).
        @Volatile private var lastInboxPollMs = 0L

        // True only while NeonActivity is between onStart and onStop.
        @Volatile internal var isForeground = false

        // Asks MainActivity to run its update check; failures are ignored.
        fun maybeCheckUpdate(context: Context) {
            try {
                val i = Intent(context, MainActivity::class.java).apply {
                    action = "com.soltanex.NEON_CHECK_UPDATE"
                    // NEW_TASK is needed because context may not be an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
                context.startActivity(i)
            } catch (_: Throwable) {}
        }

        // Same as maybeCheckUpdate, but flags the check as forced.
        fun forceCheckUpdate(context: Context) {
            try {
                val i = Intent(context, MainActivity::class.java).apply {
                    action = "com.soltanex.NEON_CHECK_UPDATE"
                    putExtra("check_force", true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
                context.startActivity(i)
            } catch (_: Throwable) {}
        }
    }
}
