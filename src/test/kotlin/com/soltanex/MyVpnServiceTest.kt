/*
 * Runs MyVpnService under Robolectric through its start-command intents and checks the static
 * state it exposes: progress, runtime generation, TUN ownership, SOCKS session validity and saved
 * prefs. The class-level @Config applies ShadowTunBuilder to every test, so establish() gives a
 * usable descriptor. Tests that choose the core's outcome also install ShadowCore and ShadowSeq
 * and instrument the vpnr and go packages. Each test builds a service and sends intents in order
 * through send(), then polls with await(), because the service finishes its work on other threads.
 * seed() resets ShadowCore's shared companion state and the prefs before each test, and every test
 * destroys its service in finally.
 */
package com.soltanex

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkInfo
import com.soltanex.neon.NeonManualTerminal
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MyVpnServiceTest.ShadowTunBuilder::class])
class MyVpnServiceTest {

    /** Robolectric has no TUN device (its establish() gives null): a file descriptor stands in for it. */
    @Implements(VpnService.Builder::class)
    class ShadowTunBuilder {
        /**
         * Each call opens a new temp file for read and write, so the service holds a real
         * descriptor it can close. It is a plain file, not a network device.
         */
        @Implementation
        protected fun establish(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    /** The core as a test plays it: each Xray start answers [error] and is counted, its stop takes [stopMs]; Hysteria's stops are timed. */
    @Implements(vpnr.Vpnr::class)
    class ShadowCore {
        /**
         * This state is static so that the shadowed static calls and the test share one copy. The
         * fields are volatile or atomic because the service calls the core from its own threads,
         * and seed() resets them before each test.
         */
        companion object {
            @Volatile var error = ""
            val starts = AtomicInteger()
            @Volatile var hysteriaStoppedAt = 0L
            @Volatile var stopMs = 0L

            @JvmStatic
            @Implementation
            fun startXray(config: String): String = error.also { starts.incrementAndGet() }

            @JvmStatic
            @Implementation
            fun stopXray(): String = "".also { Thread.sleep(stopMs) }

            @JvmStatic
            @Implementation
            fun stopHysteria(): String = "".also { hysteriaStoppedAt = System.currentTimeMillis() }
        }
    }

    /** With the core shadowed, its runtime must not load the native library. */
    @Implements(go.Seq::class)
    class ShadowSeq {
        companion object {
            @JvmStatic
            @Implementation
            fun __staticInitializer__() = Unit
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    companion object {
        /** The seeded Reality server as the config lists it. */
        const val NL_REALITY = """{"uid":"nl-reality","name":"Нидерланды","transport":"reality","TYPE":"vpn",
            "host":"nl1.northwind-nodes.example","ip":"203.0.113.41","port":443,"sni":"www.cloudflare.com",
            "pbk":"Zx4G7p1Qm2Vb8Rk3Nw5Ty6Uh9Lc0Jd4Sa7Ef2Gh1Ik","sid":"6ba85179e30d4fc2","flow":"xtls-rprx-vision"}"""
    }

    @Before
    fun seed() {
        // ShadowCore's companion outlives each test, so its error, counter and timings are cleared
        // before anything starts.
        ShadowCore.error = ""
        ShadowCore.starts.set(0)
        ShadowCore.hysteriaStoppedAt = 0L
        ShadowCore.stopMs = 0L
        PrefsManager.ensureInitialized(app)
        // A fixed device UUID gives every test the same identity.
        PrefsManager.deviceUuid = "0b5c6a2e-3f4d-4e6a-9c1b-2a7d8e9f0a11"
        // Makes a Wi-Fi network the active one; the network tests read it through
        // cm.activeNetwork, take it away and restore it.
        wifi()
    }

    // The seeded Reality server (stubs/server/seed.properties, nl-reality) as the activity sends it.
    private fun reality(action: String) = intent(action).putExtra("vpn_mode", true)
        .putExtra("vpn_host", "nl1.northwind-nodes.example").putExtra("vpn_ip", "203.0.113.41").putExtra("vpn_port", 443)
        .putExtra("vpn_sni", "www.cloudflare.com").putExtra("vpn_pbk", "Zx4G7p1Qm2Vb8Rk3Nw5Ty6Uh9Lc0Jd4Sa7Ef2Gh1Ik")
        .putExtra("vpn_sid", "6ba85179e30d4fc2").putExtra("vpn_personal_vless", false).putExtra("vpn_personal_vless_profile", "")

    private fun intent(action: String) = Intent(app, MyVpnService::class.java).setAction(action)

    /**
     * user_stop and stop_source decide how a stop is treated. A plain non-user stop from the tile
     * leaves a connected VPN on, while the activity-switch source or a user stop takes it down.
     */
    private fun stop(userStop: Boolean) = intent(MyVpnService.ACTION_STOP_VPN).putExtra("keep_bunker_turn", false)
        .putExtra("user_stop", userStop).putExtra("stop_source", "tile")

    private fun ServiceController<MyVpnService>.send(vararg intents: Intent) =
        intents.forEach { withIntent(it).startCommand(0, 1) }

    private fun await(what: String, condition: () -> Boolean) {
        // Waits up to 15 s of wall-clock time, checking every 20 ms; on timeout the message
        // includes the service's progress to show where it stopped.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what, progress=${MyVpnService.currentProgress()}" }
            Thread.sleep(20)
        }
    }

    private fun connectSeededReality(service: ServiceController<MyVpnService>) {
        // The VPN, Xray and HEV starts are sent in that order, and the wait is for CONNECTED.
        service.send(reality(MyVpnService.ACTION_START_VPN), reality(MyVpnService.ACTION_START_XRAY),
            intent(MyVpnService.ACTION_START_HEV))
        await("CONNECTED") { MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
    }

    private fun stopByUser(service: ServiceController<MyVpnService>) {
        service.send(stop(userStop = true))
        // OFF alone is not enough: isRunning() must also be false, so the teardown has finished.
        await("OFF") { MyVpnService.currentProgress() == ConnectionProgress.OFF && !MyVpnService.isRunning() }
    }

    @Test
    fun startVpnXrayHevConnectAndUserStopTurnsOff() {
        val service = Robolectric.buildService(MyVpnService::class.java).create()
        try {
            connectSeededReality(service)
            assertTrue(MyVpnService.isRunning() && MyVpnService.ownTunEstablished() && MyVpnService.isVpnMode())
            assertTrue(MyVpnService.socksSessions.current().valid)
            assertEquals("reality/committed", MyVpnService.committedTransport()?.debug)
            // The progress snapshot carries the generation of the runtime that is now active.
            assertEquals(MyVpnService.activeRuntimeGeneration(), MyVpnService.progressSnapshot().generation)

            // While the VPN is wanted on, only the user stops it.
            service.send(stop(userStop = false))
            assertEquals(ConnectionProgress.CONNECTED, MyVpnService.currentProgress())

            // A user stop clears the TUN and the SOCKS session, and saves that the user no longer
            // wants the VPN on.
            stopByUser(service)
            assertFalse(MyVpnService.ownTunEstablished())
            assertFalse(MyVpnService.socksSessions.current().valid)
            assertFalse(PrefsManager.vpnUserWantsOn)
        } finally {
            service.destroy()
        }
    }

    @Test
    @Config(shadows = [ShadowCore::class, ShadowSeq::class], instrumentedPackages = ["vpnr", "go"])
    fun theActivitysCandidateStopTakesTheRuntimeDownAndKeepsTheWishToBeOn() {
        val service = Robolectric.buildService(MyVpnService::class.java).create()
        try {
            connectSeededReality(service)
            // Unlike the plain stop in the first test, the activity-switch source makes a non-user
            // stop take effect while vpnUserWantsOn stays true.
            service.send(stop(userStop = false).putExtra("stop_source", MyVpnService.STOP_SOURCE_ACTIVITY_SWITCH))
            await("OFF") { MyVpnService.currentProgress() == ConnectionProgress.OFF && !MyVpnService.ownTunEstablished() }
            assertTrue(PrefsManager.vpnUserWantsOn)
            // The service is reconnected so that a second switch can start from a live runtime.
            connectSeededReality(service)
            // The next candidate's starts, sent while the stop still tears down, wait for it and then run.
            ShadowCore.stopMs = 500
            val before = MyVpnService.activeRuntimeGeneration()
            service.send(stop(userStop = false).putExtra("stop_source", MyVpnService.STOP_SOURCE_ACTIVITY_SWITCH),
                reality(MyVpnService.ACTION_START_VPN), reality(MyVpnService.ACTION_START_XRAY), intent(MyVpnService.ACTION_START_HEV))
            // The generation has to pass before + 1 and progress has to be CONNECTED, so the stop
            // alone does not satisfy the wait.
            await("next candidate") { MyVpnService.activeRuntimeGeneration() > before + 1 && MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
            stopByUser(service)
        } finally {
            service.destroy()
        }
    }

    private val cm get() = app.getSystemService(ConnectivityManager::class.java)

    private fun wifi(net: Network? = null): Network = AppRun.network(app, net = net)

    /** The only physical network goes away, as Android reports it to the registered callbacks. */
    private fun loseNetwork(net: Network) {
        shadowOf(cm).clearAllNetworks()
        // The network list is cleared before onLost is called, so callbacks that query the manager
        // find no network.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
    }

    private fun regainNetwork(net: Network) {
        // net is added back as a connected Wi-Fi network before onAvailable gets the Network that
        // wifi(net) returns.
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(wifi(net)) }
    }

    @Test
    fun afterASwitchNetworkLossHoldsAndItsReturnRecovers() {
        val service = Robolectric.buildService(MyVpnService::class.java).create()
        try {
            // Captured before connecting, so the same Network can be lost and then restored.
            val net = cm.activeNetwork!!
            connectSeededReality(service)
            val first = MyVpnService.activeRuntimeGeneration()
            // A start over the live runtime: a new generation that keeps the TUN.
            connectSeededReality(service)
            await("switch") { MyVpnService.activeRuntimeGeneration() > first && MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
            // A real 5.5 s pause separates the switch from the loss. In
            // aLossInsideTheGraceWindowIsReplayedAtItsEnd, a loss right after connecting is held
            // back.
            Thread.sleep(5_500)
            loseNetwork(net)
            await("WAITING_PHYSICAL") { MyVpnService.currentProgress() == ConnectionProgress.WAITING_PHYSICAL }
            // The held generation lets the wait tell a restart after the network returns apart
            // from the runtime that existed before the loss.
            val held = MyVpnService.activeRuntimeGeneration()
            regainNetwork(net)
            await("recovered") { MyVpnService.activeRuntimeGeneration() > held && MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
            stopByUser(service)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun aLossInsideTheGraceWindowIsReplayedAtItsEnd() {
        val service = Robolectric.buildService(MyVpnService::class.java).create()
        try {
            val net = cm.activeNetwork!!
            connectSeededReality(service)
            // The loss comes right after connecting. One second later progress still reads
            // CONNECTED, and WAITING_PHYSICAL appears only later.
            loseNetwork(net)
            Thread.sleep(1_000)
            assertEquals(ConnectionProgress.CONNECTED, MyVpnService.currentProgress())
            await("WAITING_PHYSICAL") { MyVpnService.currentProgress() == ConnectionProgress.WAITING_PHYSICAL }
            stopByUser(service)
        } finally {
            service.destroy()
        }
    }

    @Test
    @Config(shadows = [ShadowCore::class, ShadowSeq::class], instrumentedPackages = ["vpnr", "go"])
    fun aFailedManualStartBlamesTheServerAndRetriesItOnlyWithTheInternetProven() {
        // The server list is all there is: the config the hold would refresh is not served.
        AppRun.resetServer("config.mode=missing")
        // A single pinned server with quota left and auto-select off, so quick connect starts this
        // server manually.
        PrefsManager.allServersJson = "[$NL_REALITY]"
        PrefsManager.selectedServerUid = "nl-reality"
        PrefsManager.autoSelectServer = false
        PrefsManager.remainingGb = 42.5f
        // Every Xray start returns this refusal text.
        ShadowCore.error = "dial tcp 203.0.113.41:443: connection refused"
        val net = cm.activeNetwork!!
        // All networks are cleared before the service is created, so it starts with none.
        shadowOf(cm).clearAllNetworks()
        val service = Robolectric.buildService(MyVpnService::class.java).create()
        try {
            // No network: the start holds without blame, notice or retry.
            service.send(intent(MyVpnService.ACTION_QUICK_CONNECT))
            await("WAITING_PHYSICAL") { MyVpnService.currentProgress() == ConnectionProgress.WAITING_PHYSICAL }
            Thread.sleep(500)
            // One start was attempted, and no server was blamed.
            assertEquals(1, ShadowCore.starts.get())
            assertNull(NeonManualTerminal.pending)

            // The network is back and its internet proven: the start goes again, the server is
            // blamed and the notice raised, and the pinned server gets its one retry.
            regainNetwork(net)
            await("hold") { MyVpnService.currentProgress() == ConnectionProgress.RETRYING }
            // Three starts in total: the one made offline, the one after the network returns, and
            // its single retry.
            assertEquals(3, ShadowCore.starts.get())
            assertEquals("nl-reality", NeonManualTerminal.pending?.serverUid)
            // While retrying, the service keeps running and the user's wish to be on stays set.
            assertTrue(MyVpnService.isRunning() && PrefsManager.vpnUserWantsOn)
            stopByUser(service)
        } finally {
            service.destroy()
        }
    }

    @Test
    @Config(shadows = [ShadowCore::class, ShadowSeq::class], instrumentedPackages = ["vpnr", "go"])
    fun aHysteriaTeardownWaitsForARunningWarmUp() {
        // Only a Hysteria2 server is listed, and the start commands pick it by server_uid instead
        // of the Reality extras.
        PrefsManager.allServersJson = """[{"uid":"fi-hy2","name":"Финляндия HY2","transport":"hysteria2","host":"fi1.northwind-nodes.example",
            "ip":"203.0.113.42","port":8443,"sni":"fi1.northwind-nodes.example","hy_password":"pw"}]"""
        val service = Robolectric.buildService(MyVpnService::class.java).create()
        try {
            val hy = { action: String -> intent(action).putExtra("server_uid", "fi-hy2") }
            service.send(hy(MyVpnService.ACTION_START_VPN), hy(MyVpnService.ACTION_START_XRAY), intent(MyVpnService.ACTION_START_HEV))
            await("CONNECTED") { MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
            // A warm-up holds the slot while the user stops.
            assertTrue(HysteriaWarmGate.tryAcquire())
            service.send(stop(userStop = true))
            await("OFF") { MyVpnService.currentProgress() == ConnectionProgress.OFF }
            // Half a second after OFF, the Hysteria stop has still not run, because the gate is
            // held.
            Thread.sleep(500)
            assertEquals(0L, ShadowCore.hysteriaStoppedAt)
            // Taken before the release, so the wait proves the stop came after it.
            val released = System.currentTimeMillis()
            HysteriaWarmGate.release()
            await("Hysteria stopped") { ShadowCore.hysteriaStoppedAt >= released }
        } finally {
            // The gate is reset even when an assertion failed, so later tests find it free.
            HysteriaWarmGate.resetForTest()
            service.destroy()
        }
    }

    @Test
    fun startCommandsAfterAUserStopDoNotRevive() {
        val service = Robolectric.buildService(MyVpnService::class.java).create()
        try {
            // The user stop sits between the VPN start and the Xray and HEV starts, and those
            // later starts must not bring the service back.
            service.send(reality(MyVpnService.ACTION_START_VPN), stop(userStop = true),
                reality(MyVpnService.ACTION_START_XRAY), intent(MyVpnService.ACTION_START_HEV))
            await("OFF") { MyVpnService.currentProgress() == ConnectionProgress.OFF && !MyVpnService.isRunning() }
            // The pause gives any late start time to act before OFF is checked again.
            Thread.sleep(500)
            assertEquals(ConnectionProgress.OFF, MyVpnService.currentProgress())
            assertFalse(MyVpnService.ownTunEstablished())
            assertFalse(MyVpnService.socksSessions.current().valid)
        } finally {
            service.destroy()
        }
    }

    @Test
    @Config(shadows = [ShadowCore::class, ShadowSeq::class], instrumentedPackages = ["vpnr", "go"])
    fun refusedNativeStartSettlesFailedAndKeepsTheTunnelForTheNextCandidate() {
        // The core refusing the credential, as its log words it.
        ShadowCore.error = "authentication failed, HTTP status code: 404"
        val service = Robolectric.buildService(MyVpnService::class.java).create()
        try {
            service.send(reality(MyVpnService.ACTION_START_VPN), reality(MyVpnService.ACTION_START_XRAY),
                intent(MyVpnService.ACTION_START_HEV))
            // The refused start ends in FAILED, not in a retry or OFF.
            await("FAILED") { MyVpnService.currentProgress() == ConnectionProgress.FAILED }
            // A remote refusal is no local fault that permits off: TUN and foreground stay.
            assertTrue(MyVpnService.isRunning() && MyVpnService.ownTunEstablished())
            // No SOCKS session is valid, because no runtime came up.
            assertFalse(MyVpnService.socksSessions.current().valid)
            stopByUser(service)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun quickConnectRefusesAnExpiredZeroGbAccountAndStartsTheSelectedServerOtherwise() {
        // Zero GB together with a past expiry makes quick connect refuse.
        PrefsManager.allServersJson = "[$NL_REALITY]"
        PrefsManager.remainingGb = 0f
        PrefsManager.expiresAt = "2020-01-01T00:00:00"
        // A stale bunker uid under auto-select is no manual bunker pick: the gate holds.
        PrefsManager.autoSelectServer = true
        PrefsManager.selectedServerUid = "bunker"
        val service = Robolectric.buildService(MyVpnService::class.java).create()
        try {
            service.send(intent(MyVpnService.ACTION_QUICK_CONNECT))
            // The refusal shows as the service not running, and the 300 ms pause then confirms it
            // stays OFF with no TUN.
            await("refusal") { !MyVpnService.isRunning() }
            Thread.sleep(300)
            assertEquals(ConnectionProgress.OFF, MyVpnService.currentProgress())
            assertFalse(MyVpnService.ownTunEstablished())

            // With quota restored and the Reality server pinned manually, the same command
            // connects and records that server's display name.
            PrefsManager.remainingGb = 42.5f
            PrefsManager.selectedServerUid = "nl-reality"
            PrefsManager.autoSelectServer = false
            service.send(intent(MyVpnService.ACTION_QUICK_CONNECT))
            await("CONNECTED") { MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
            assertEquals("Нидерланды", PrefsManager.activeServerName)
            stopByUser(service)
        } finally {
            service.destroy()
        }
    }
}
