package com.soltanex

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import com.soltanex.neon.NeonActivity
import com.soltanex.neon.ServerRepository
import com.soltanex.neon.SubscriptionDisplay
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** MainActivity's connect path against the stand-in API server, with MyVpnService started as Android would. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MyVpnServiceTest.ShadowTunBuilder::class])
class MainActivityConnectTest {
    private lateinit var run: AppRun

    private fun linked(code: String, server: String = "") {
        AppRun.resetServer(server)
        run = AppRun(300)
        TenantManager.pin(run.app, Tenant.hermes)
        PrefsManager.init(run.app)
        assertTrue(TenantManager.exchangeLinkCode(run.app, code) is LinkCodeResult.Linked)
        // VPN consent already granted (Robolectric's default asks for it).
        ShadowVpnService.setPrepareResult(null)
    }

    /** The phone UI as the user opens it, past the splash. */
    private fun neonUi(): AppRun = run.start(Intent(run.app, NeonActivity::class.java)).apply { await("НАЖМИ") }

    /** The screen once [done], to check it with. */
    private fun screenWhen(maxMs: Long, done: () -> Boolean): String = run.settleUntil(maxMs, done).text()

    /** A Neon action as NeonActivity, the tile or the widget sends it; the instance is kept to read its state. */
    private fun neon(action: String): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(run.app, MainActivity::class.java)
            .setAction("com.soltanex.$action").addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)).create().get()

    @Test
    fun neonConnectStartsServiceAndDisconnectTurnsItOff() {
        linked("K7X2AB")
        ServerRepository.select("reality:nl1.northwind-nodes.example:443")
        val ma = neon("NEON_CONNECT")
        assertTrue(ma.neonHeadless && ma.isFinishing)
        run.settleUntil(15_000) { ma.isConnected }
        assertEquals(ConnectionProgress.CONNECTED, MyVpnService.currentProgress())
        assertEquals(MainActivity.ConnectionMode.VPN_REALITY, ma.currentMode)
        assertTrue(MyVpnService.isRunning() && PrefsManager.vpnUserWantsOn)

        val off = neon("NEON_DISCONNECT")
        run.settleUntil(5_000) { !MyVpnService.isRunning() }
        assertEquals(ConnectionProgress.OFF, MyVpnService.currentProgress())
        assertFalse(off.isConnected || PrefsManager.vpnUserWantsOn)
    }

    private fun state() = JSONObject(URL(BuildConfig.API_OVERRIDE + "/stub/state").readText())

    private fun connected(): MainActivity {
        linked("K7X2AB")
        ServerRepository.select("reality:nl1.northwind-nodes.example:443")
        return neon("NEON_CONNECT").also { ma -> run.settleUntil(15_000) { ma.isConnected } }
    }

    @Test
    fun projectSwitchWhileConnectedStopsTheVpnBeforeTheRestartScreen() {
        connected()
        assertTrue(MyVpnService.isRunning())
        // The VPN as it is when the restart screen, which ends this process, is created.
        var atRestart: String? = null
        var waited = 0L
        val switched = SystemClock.uptimeMillis()
        run.app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {
                if (a !is TenantRestartActivity) return
                atRestart = "${MyVpnService.currentProgress()} running=${MyVpnService.isRunning()} tun=${MyVpnService.ownTunEstablished()}"
                waited = SystemClock.uptimeMillis() - switched
            }
            override fun onActivityStarted(a: Activity) = Unit
            override fun onActivityResumed(a: Activity) = Unit
            override fun onActivityPaused(a: Activity) = Unit
            override fun onActivityStopped(a: Activity) = Unit
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) = Unit
        })
        run.start(Intent(run.app, TenantSwitchActivity::class.java))
        run.click(Tenant.all.first { it.available && it.id != Tenant.hermes.id }.displayName)
        run.settleUntil(40_000) { atRestart != null }
        assertEquals("OFF running=false tun=false", atRestart)
        assertTrue(waited < ProjectSwitchTeardown.STRICT_WAIT_MS + ProjectSwitchTeardown.RELAXED_WAIT_MS)
        // The restart would end this process, and the switch's state with it.
        TenantSwitchRuntime.inProgress = false
    }

    @Test
    fun logsSentAfterAUserStopCarryTheLastStopSection() {
        connected()
        neon("NEON_DISCONNECT")
        run.settleUntil(10_000) { !MyVpnService.isRunning() }
        PrefsManager.tutorialVersion = 1
        run.start(Intent(run.app, MainActivity::class.java))
        run.click("Отправить логи")
        run.settleUntil(20_000) { state().getJSONObject("logs").getInt("count") == 1 }
        val sections = state().getJSONObject("logs").getJSONArray("items").getJSONObject(0).getJSONArray("sections").toString()
        assertTrue(sections, "=== Последнее отключение ===" in sections && "=== VPNR LAST USER STOP DIAGNOSTICS ===" in sections)
    }

    @Test
    fun configOlderThanThePolicyAllowsIsRefreshedOnceWhileConnected() {
        connected()
        // The config was accepted as long ago as the policy allows.
        val acceptedAt = System.currentTimeMillis() - PeriodicConfigRefreshPolicy.MAX_AGE_MS
        run.app.getSharedPreferences(PrefsManager.storageName(run.app), 0).edit().putLong("config_accepted_at", acceptedAt).commit()
        val fetches = state().getInt("config_fetches")
        run.settleUntil(40_000) { state().getInt("config_fetches") > fetches }
        // A later health tick finds it fresh.
        run.settle(20_000)
        assertEquals(fetches + 1, state().getInt("config_fetches"))
        assertTrue(PrefsManager.configAcceptedAt > acceptedAt)
        assertEquals(ConnectionProgress.CONNECTED, MyVpnService.currentProgress())
    }

    @Test
    fun expiredAccountWithNoTrafficIsRefusedBeforeVpnConsent() {
        linked("XPRD2Z")
        assertEquals(0f, PrefsManager.remainingGb)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        // The tile's path: TOGGLE_VPN when it cannot quick-connect.
        val ma = neon("TOGGLE_VPN")
        assertNull(shadowOf(ma).nextStartedActivityForResult)
        assertNull(shadowOf(run.app).nextStartedService)
        assertEquals(SubscriptionDisplay.REFUSED_TEXT, ShadowToast.getTextOfLatestToast())
        assertFalse(ma.isConnecting || MyVpnService.isRunning())
    }

    @Test
    fun autoSelectFallsThroughFailedStepsToTheSubmarine() {
        linked("K7X2AB")
        PrefsManager.alwaysWhitelistMode = false
        val ma = neon("NEON_CONNECT")
        run.settleUntil(30_000) { ma.isConnected }
        // The config's order starts with Hysteria and Reality; their hosts do not answer the ping
        // here, so the cascade moves on and the submarine step connects.
        assertEquals(listOf("hysteria", "reality", "submarine_h2", "mobile"), ma.serverCascadeOrder)
        assertEquals(MainActivity.ConnectionMode.SUBMARINE, ma.currentMode)
        assertEquals("submarine_h2", PrefsManager.lastCascadeStep)
        assertEquals(ConnectionProgress.CONNECTED, MyVpnService.currentProgress())
    }

    @Test
    fun chosenServerThatNeverStartsIsQuarantinedAndStopped() {
        linked("K7X2AB")
        ServerRepository.select("reality:nl1.northwind-nodes.example:443")
        val ma = neon("NEON_CONNECT")
        // The service never gets the starts, so it stays OFF past the first-progress window.
        val sa = shadowOf(run.app)
        val started = mutableListOf<String>()
        val end = System.currentTimeMillis() + 12_000
        while ("com.soltanex.STOP_VPN" !in started && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) started += (sa.nextStartedService ?: break).action!!
            Thread.sleep(100)
        }
        assertFalse(ma.isConnecting || ma.isConnected)
        assertTrue("reality:nl1.northwind-nodes.example:443" in ma.failedServerUids)
        assertEquals(listOf("START_VPN", "START_XRAY", "START_HEV", "STOP_VPN").map { "com.soltanex.$it" }, started)
    }

    @Test
    fun serverChosenInTheListConnectsFromTheRing() {
        linked("K7X2AB")
        // The list is the linked subscription's; the connect refreshes the config, which names the server alike.
        neonUi().click("Нидерланды").click("НАЖМИ")
        val screen = screenWhen(20_000) { "ПОДКЛЮЧЕНО" in run.text() }
        assertTrue(screen, "ПОДКЛЮЧЕНО" in screen && "Защищено" in screen && "Нидерланды  За сессию" in screen)
        assertEquals(ConnectionProgress.CONNECTED, MyVpnService.currentProgress())
    }

    @Test
    fun storedPickIsResolvedAgainstTheConfig() {
        // A second server on the Reality server's host: the host names two rows.
        linked("K7X2AB", "server.nl-hy2.kind=hysteria2\nserver.nl-hy2.host=nl1.northwind-nodes.example\nserver.nl-hy2.port=8443")
        val ui = neonUi()
        // A host that two rows carry: the user has to choose, nothing starts, the ring is off again.
        ServerRepository.select("nl1.northwind-nodes.example")
        ui.click("НАЖМИ")
        val screen = screenWhen(10_000) { ShadowToast.getTextOfLatestToast() != null && "НАЖМИ" in run.text() }
        assertEquals("Сервер недоступен — выберите другой", ShadowToast.getTextOfLatestToast())
        assertTrue(screen, "НАЖМИ" in screen && "Не защищено" in screen)
        assertFalse(MyVpnService.isRunning() || PrefsManager.vpnUserWantsOn || PrefsManager.autoSelectServer)
        // A pick that names no server (left from an older config): auto-select takes over, with its notice.
        ServerRepository.select("reality:gone.northwind-nodes.example:443")
        ui.click("НАЖМИ")
        run.settleUntil(30_000) { MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
        assertEquals(ManualSelectionResolution.AUTO_FALLBACK_NOTICE, ShadowToast.getTextOfLatestToast())
        assertTrue(PrefsManager.autoSelectServer && PrefsManager.selectedServerUid.isEmpty())
        assertEquals(ConnectionProgress.CONNECTED, MyVpnService.currentProgress())
    }

    @Test
    @Config(shadows = [MyVpnServiceTest.ShadowTunBuilder::class, MyVpnServiceTest.ShadowCore::class, MyVpnServiceTest.ShadowSeq::class],
        instrumentedPackages = ["vpnr", "go"])
    fun chosenServerTheCoreRefusesEndsTheConnect() {
        MyVpnServiceTest.ShadowCore.error = "authentication failed, HTTP status code: 404"
        linked("K7X2AB")
        ServerRepository.select("reality:nl1.northwind-nodes.example:443")
        neonUi().click("НАЖМИ")
        val screen = screenWhen(15_000) { ShadowToast.getTextOfLatestToast() != null && !MyVpnService.isRunning() && "НАЖМИ" in run.text() }
        assertEquals("✗ Не удалось подключиться", ShadowToast.getTextOfLatestToast())
        assertTrue(screen, "НАЖМИ" in screen && "Не защищено" in screen)
        assertFalse(MyVpnService.isRunning())
        // The phone's internet is proven (the stand-in answers the public probes): the server is blamed and auto-select offered.
        assertTrue(screen, "Сервер не отвечает" in screen && "[Включить автовыбор]" in screen)
    }

    /** The upstream's SOCKS listener: answers the handshake and the CONNECT, then closes before TLS. */
    private fun socksClosingBeforeTls(): ServerSocket = AppRun.socksListener(ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) { s, inp ->
        s.shutdownOutput()
        inp.readAllBytes()
    }

    @Test
    fun chosenServerWhoseProbesFailAtTlsRaisesTheDeadServerNotice() {
        linked("K7X2AB")
        ServerRepository.select("reality:nl1.northwind-nodes.example:443")
        val ui = neonUi().click("НАЖМИ")
        run.settleUntil(15_000) { MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
        socksClosingBeforeTls().use { socks ->
            // The stand-in core opens no SOCKS port: the running upstream's session is pointed at the test's listener.
            assertTrue(MyVpnService.socksSessions.publish(SocksSession(MyVpnService.activeRuntimeGeneration(), socks.localPort, "u", "p")))
            // The health tick is 15 s: the third straight probe that fails at TLS raises the notice.
            val screen = ui.await("Сервер «Нидерланды» не отвечает", ms = 60_000)
            assertTrue(screen, "Сервер «Нидерланды» не отвечает" in screen)
        }
        val before = MyVpnService.activeRuntimeGeneration()
        ui.click("Включить автовыбор")
        assertTrue(PrefsManager.autoSelectServer)
        // The reconnect it asks for runs by auto-select.
        run.settleUntil(30_000) { MyVpnService.activeRuntimeGeneration() > before && MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
        assertEquals(ConnectionProgress.CONNECTED, MyVpnService.currentProgress())
    }
}
