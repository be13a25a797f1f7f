/*
 * Runs the TV flow: once the tenant pin is confirmed, it shows a login screen or a connect screen
 * over an aurora backdrop, and Compose state fields switch between them. While the device is
 * unlinked, a background job polls the link endpoint until the device is bound or polling stops.
 * Once linked, each return to the foreground refreshes the subscription instead. Connect checks
 * the stored subscription, asks for VPN consent if the system requires it, and then starts
 * MainActivity with an action string. The demo extra counts as linked and skips polling, refresh
 * and the update surface.
 */
package com.soltanex.neon

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soltanex.MainActivity
import com.soltanex.PrefsManager
import com.soltanex.TenantManager
import com.soltanex.TenantPickerActivity
import com.soltanex.TenantSwitchActivity
import com.soltanex.TvLogin
import com.soltanex.VpnLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.vpnr.design.VpnrTheme

/**
 * Android TV front-end: connect and disconnect are handed to MainActivity through its
 * NEON_CONNECT / NEON_DISCONNECT actions, with a TV-specific login and connect UI.
 */
class TvActivity : ComponentActivity() {

    /**
     * Set only while the system VPN consent dialog is open; the result callback connects with it
     * on RESULT_OK and clears it either way.
     */
    private var pendingConnectState: NeonVpnState? = null

    /**
     * Compose state that picks the login or connect screen, so setting it from a callback or the
     * poll job swaps screens without recreating the activity.
     */
    private var linked by mutableStateOf(false)
    /**
     * Counter passed to TvConnectScreen and bumped after a link or subscription refresh, so that
     * screen can react even when linked itself did not change.
     */
    private var linkRev by mutableIntStateOf(0)
    /**
     * Set when connect is refused because the subscription has ended, and cleared on the next
     * connect that passes the check.
     */
    private var notice by mutableStateOf<String?>(null)
        private set
    /**
     * Non-null means demo mode: linked is forced true, onStart skips polling and refresh, and the
     * update surface is not drawn.
     */
    private var demo: String? = null

    /** QR link: background poll until the Telegram bot binds this device. */
    private var pollJob: Job? = null
    /**
     * True once a poll run ended without linking and without being cancelled; the login screen
     * gets it together with onCheckAgain.
     */
    private var pollExpired by mutableStateOf(false)

    /** Bumped on every onStart (foreground return) so the update surface re-runs its check. */
    private var resumeRev by mutableIntStateOf(0)
        private set

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) pendingConnectState?.let { launchConnect(it) }
        pendingConnectState = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An un-pinned launch must go to the tenant picker instead of rendering with an empty config.
        if (!TenantManager.isPinned(this)) {
            // Returning right after finish() means PrefsManager, NeonNet and setContent are never
            // set up on this path.
            startActivity(Intent(this, TenantPickerActivity::class.java))
            finish()
            return
        }
        // Explicit inits so Activity-launched actions always have their dependencies.
        PrefsManager.init(this)
        // On TV, force "always" whitelist mode once.
        if (!PrefsManager.whitelistForcedV235) {
            // The marker flag is written together with the mode, so the forcing runs at most once
            // and later changes to alwaysWhitelistMode are kept.
            PrefsManager.alwaysWhitelistMode = true
            PrefsManager.whitelistForcedV235 = true
        }
        NeonNet.initCtx(this)
        // runCatching keeps a logger init failure from aborting onCreate.
        VpnLogger.runCatching { init(cacheDir) }
        demo = intent?.getStringExtra("neon_demo")
        linked = demo != null || PrefsManager.isLinked

        val tenant = TenantManager.current(this)
        val hwid = NeonNet.hwid(this)

        setContent {
            // Aurora backdrop is drawn first, behind the TV screens.
            VpnrTheme {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                AuroraBackground()
                if (linked) {
                    TvConnectScreen(
                        tenant = tenant,
                        demo = demo,
                        linkRev = linkRev,
                        notice = notice,
                        onConnect = ::connect,
                        onDisconnect = ::disconnect,
                        onSwitchProject = {
                            startActivity(Intent(this@TvActivity, TenantSwitchActivity::class.java))
                        },
                    )
                } else {
                    TvLoginScreen(
                        tenant = tenant,
                        hwid = hwid,
                        pollExpired = pollExpired,
                        onCheckAgain = ::startLinkPolling,
                        onLinked = {
                            linked = true
                            linkRev++
                        },
                        onSwitchProject = {
                            startActivity(Intent(this@TvActivity, TenantSwitchActivity::class.java))
                        },
                    )
                }
                if (demo == null) {
                    // Update surface sits in the top-right corner.
                    TvUpdateSurface(resumeRev = resumeRev, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp))
                }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The bump comes before the pin check, so the update surface re-checks even when the
        // method returns early.
        resumeRev++ // re-run the update check on every foreground return
        // Re-verify the tenant pin on every foreground return.
        if (!TenantManager.isPinned(this)) return
        if (demo == null) {
            // Re-read from storage on each start, overriding whatever in-memory value the last
            // poll or callback left.
            linked = PrefsManager.isLinked
            // Already-linked: just refresh the subscription in the background. Otherwise start
            // the bot-link poll.
            if (linked) refreshSubscription() else startLinkPolling()
        }
    }

    override fun onStop() {
        // The poll and refresh jobs run in their own scope, not the activity lifecycle, so they
        // are stopped here when the activity leaves the screen.
        pollJob?.cancel()
        pollJob = null
        super.onStop()
    }

    /** Poll every 5s until [PrefsManager.isLinked] or until [TvLogin.shouldPoll] stops it. */
    private fun startLinkPolling() {
        // pollJob holds at most one job; starting a poll cancels a running poll or refresh first.
        pollJob?.cancel()
        pollExpired = false
        // TvLogin.shouldPoll gets this start time on each pass, together with the current time and
        // the stored link flag.
        val start = System.currentTimeMillis()
        val ctx = applicationContext
        pollJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive &&
                TvLogin.shouldPoll(start, System.currentTimeMillis(), PrefsManager.isLinked)
            ) {
                // An exception counts as a failed attempt, so network errors just wait for the
                // next interval.
                val ok = runCatching { NeonNet.refreshLink(NeonNet.hwid(ctx)) }.getOrDefault(false)
                // A true result without isLinked being set also ends the loop, and then falls
                // through to the expired branch below.
                if (ok || PrefsManager.isLinked) break
                delay(TvLogin.POLL_INTERVAL_MS)
            }
            withContext(Dispatchers.Main) {
                if (PrefsManager.isLinked) {
                    VpnLogger.i("TV_LOGIN linked via bot")
                    linked = true
                    linkRev++
                } else if (isActive) {
                    pollExpired = true
                }
            }
        }
    }

    private fun refreshSubscription() {
        val ctx = applicationContext
        pollJob?.cancel()
        // Shares pollJob with link polling, so a refresh and a poll never run at the same time.
        pollJob = CoroutineScope(Dispatchers.IO).launch {
            runCatching { NeonNet.refreshLink(NeonNet.hwid(ctx)) }
            // Bumped even when the refresh failed, so the connect screen re-reads whatever
            // PrefsManager holds.
            withContext(Dispatchers.Main) { linkRev++ }
        }
    }

    private fun connect(state: NeonVpnState) {
        // Without a link or a device UUID the call returns silently and sets no notice.
        if (PrefsManager.isLinked && PrefsManager.deviceUuid.isNotEmpty()) {
            // Manual pick counts only when auto-select is off and the Bunker route is selected.
            val manualPickBunker = !PrefsManager.autoSelectServer &&
                PrefsManager.selectedServerUid == "bunker"
            if (!SubscriptionDisplay.canConnect(
                    expiresAt = PrefsManager.expiresAt,
                    remainingGb = PrefsManager.remainingGb,
                    nowMs = System.currentTimeMillis(),
                    manualBunker = manualPickBunker
                )
            ) {
                VpnLogger.i("tvConnect: refused before launch - subscription expired, 0 GB")
                notice = "Подписка закончилась — продлите её в Telegram-боте @${TenantManager.current(this).telegramBot}"
                return
            }
            // Clearing it here removes an earlier refusal once the subscription allows a connect
            // again.
            notice = null
            // prepare returns an Intent when the user must grant VPN consent and null when consent
            // is already held; in the null case the connect starts at once.
            val prepare = VpnService.prepare(this)
            if (prepare != null) {
                pendingConnectState = state
                vpnPermission.launch(prepare)
            } else {
                launchConnect(state)
            }
        }
    }

    private fun launchConnect(state: NeonVpnState) {
        // The timestamp is set on the shared state object; the intent below carries only the
        // action, with no extras.
        state.connectRequestedAt = System.currentTimeMillis()
        val intent = Intent(this, MainActivity::class.java).apply {
            action = "com.soltanex.NEON_CONNECT"
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        startActivity(intent)
    }

    private fun disconnect() {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = "com.soltanex.NEON_DISCONNECT"
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        startActivity(intent)
    }
}
