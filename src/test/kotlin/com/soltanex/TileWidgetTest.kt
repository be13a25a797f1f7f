package com.soltanex

import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import com.soltanex.neon.NeonActivity
import com.soltanex.neon.NeonWidgetToggle
import com.soltanex.neon.ServerRepository
import com.soltanex.neon.SubscriptionDisplay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The Quick Settings tile and the home-screen widget show the VPN's state and toggle it through MyVpnService. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MyVpnServiceTest.ShadowTunBuilder::class])
class TileWidgetTest {
    private lateinit var run: AppRun

    private fun app(code: String?) {
        AppRun.resetServer()
        run = AppRun(300)
        TenantManager.pin(run.app, Tenant.hermes)
        PrefsManager.init(run.app)
        ShadowVpnService.setPrepareResult(null) // VPN consent given earlier
        code ?: return
        assertTrue(TenantManager.exchangeLinkCode(run.app, code) is LinkCodeResult.Linked)
        // The server list the app keeps from its config; the tile and the widget start the chosen server.
        assertTrue(ConfigRepositoryProvider.get(run.app, PrefsManager.deviceUuid).refresh(force = true) is ConfigLoadResult.Success)
        ServerRepository.select("reality:nl1.northwind-nodes.example:443")
    }

    private fun settleUntil(what: String, done: () -> Boolean) {
        run.settleUntil(15_000, done)
        assertTrue(what, done())
    }

    @Test
    fun tileAndWidgetStartAndStopTheVpn() {
        app("K7X2AB")
        val brand = AppBrand.name(run.app)
        val off = "$brand | Отдыхаем | Подключить"
        val on = "$brand | Защищено | Отключить"
        assertEquals("$brand · Выкл · off", run.tile())
        assertEquals(off, run.widgetText())

        // Linked, with consent: the click sends QUICK_CONNECT and no screen opens.
        run.clickTile()
        settleUntil("connected") { MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
        assertNull(run.top)
        assertEquals("$brand · VPN · on", run.tile())
        assertEquals(on, run.widgetText())
        // Running: the click stops it (STOP_VPN, a user stop).
        run.clickTile()
        settleUntil("stopped") { !MyVpnService.isRunning() }
        assertEquals("$brand · Выкл · off", run.tile())
        assertFalse(PrefsManager.vpnUserWantsOn)

        // The widget's button, tapped as the launcher fires it, does the same.
        assertEquals(off, run.widgetText())
        run.clickWidget("Подключить")
        settleUntil("connected") { MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
        assertEquals(on, run.widgetText())
        run.clickWidget("Отключить")
        settleUntil("stopped") { !MyVpnService.isRunning() }
        assertEquals(off, run.widgetText())
        assertNull(run.top)
    }

    /** What a tile click and a widget toggle open, without handing it on. */
    private fun opened(): Pair<Intent, Intent> {
        val started = shadowOf(run.app)
        Robolectric.buildService(VpnTileService::class.java).create().get().onClick()
        val tile = started.nextStartedActivity
        runBlocking { NeonWidgetToggle().onAction(run.app, object : GlanceId {}, actionParametersOf()) }
        val widget = started.nextStartedActivity
        assertNull(started.nextStartedService)
        assertEquals(MainActivity::class.java.name to "com.soltanex.TOGGLE_VPN", tile.component?.className to tile.action)
        assertEquals(NeonActivity::class.java.name, widget.component?.className)
        return tile to widget
    }

    @Test
    fun notLinkedOpensTheApp() {
        app(null)
        opened()
        assertFalse(MyVpnService.isRunning())
    }

    @Test
    fun expiredAccountWithNoTrafficIsRefused() {
        app("XPRD2Z")
        val (tile, _) = opened()
        run.start(tile)
        assertEquals(SubscriptionDisplay.REFUSED_TEXT, ShadowToast.getTextOfLatestToast())
        assertFalse(MyVpnService.isRunning())
    }
}
