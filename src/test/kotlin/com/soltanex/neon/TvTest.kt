/*
 * Runs the TV flow on a landscape television configuration. The launcher opens TvActivity, the
 * on-screen keypad links the device by code, and the connect button brings MyVpnService to
 * CONNECTED through the shadowed tun builder. A project switch is only staged. A new process is
 * then imitated: the test clears TenantManager's cached field and TenantSwitchRuntime.inProgress
 * and attaches a fresh HermesApplication subclass. That subclass must commit the pending switch
 * before the next launch shows the new tenant.
 */
package com.soltanex.neon

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import com.soltanex.AppRun
import com.soltanex.ConnectionProgress
import com.soltanex.HermesApplication
import com.soltanex.MyVpnService
import com.soltanex.MyVpnServiceTest
import com.soltanex.PrefsManager
import com.soltanex.Tenant
import com.soltanex.TenantManager
import com.soltanex.TenantRestartActivity
import com.soltanex.TenantSwitchRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [MyVpnServiceTest.ShadowTunBuilder::class])
class TvTest {
    /** The app's start in a new process: HermesApplication attached to its base context. */
    private class NextStart : HermesApplication() { fun attach(base: Context) = attachBaseContext(base) }

    /**
     * Lets the run settle for up to 15 s until the condition holds, then asserts it, with the name
     * as the failure message.
     */
    private fun AppRun.until(what: String, done: () -> Boolean) {
        settleUntil(15_000, done)
        assertTrue(what, done())
    }

    /**
     * Waits for all the texts, then asserts each one, with the screen in the failure message.
     */
    private fun AppRun.shows(vararg texts: String) = await(*texts).let { s -> texts.forEach { assertTrue("$it in:\n$s", it in s) } }

    @Test
    fun tvLinksByCodeConnectsAndSwitchesProjectOnNextStart() {
        AppRun.resetServer()
        val run = AppRun(500)
        // TvMode.isTv: the UI mode service reports a television (Robolectric does not take it from the qualifier).
        shadowOf(run.app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        TenantManager.pin(run.app, Tenant.hermes)
        PrefsManager.init(run.app)
        ShadowVpnService.setPrepareResult(null) // VPN consent given earlier
        val launcher = run.app.packageManager.getLaunchIntentForPackage(run.app.packageName)!!
        run.start(launcher)
        assertTrue(run.top is TvActivity)
        run.shows("Northwind", "QR-код для входа", "Или введите код")
        "K7X2AB".forEach { run.click(it.toString()) }
        run.click("Войти").shows("Подключить", "Подписка: до ")

        // A server is chosen before connecting, so the connect tap has a selected server to start.
        ServerRepository.select("reality:nl1.northwind-nodes.example:443")
        run.click("Подключить")
        run.until("connected") { MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
        run.shows("Отключить", "Подключено · ")
        run.click("Отключить")
        run.until("stopped") { !MyVpnService.isRunning() }
        run.shows("Отключено")

        // "Сменить проект": the other tenants; choosing one stages it and hands over to the restart screen.
        run.click("Сменить проект").shows("Bluefield", "Stonegate")
        // The switch list leaves out the current tenant.
        assertFalse("Northwind" in run.text())
        run.click("Bluefield")
        assertTrue(run.top is TenantRestartActivity)
        assertTrue(TenantManager.hasPendingSwitch(run.app))
        // While a switch is pending, a second request returns false, and the current tenant stays
        // unchanged until the next start.
        assertFalse(TenantManager.requestSwitch(run.app, Tenant.krepost)) // one switch at a time
        assertEquals(Tenant.hermes, TenantManager.current(run.app))

        // The next process: fresh statics, and HermesApplication commits the pending switch at start.
        run.close()
        // Reflection sets the static cache to null, so current() must read the stored tenant state
        // again instead of the value cached in this process.
        TenantManager::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        TenantSwitchRuntime.inProgress = false
        // attachBaseContext runs HermesApplication's start-up logic, which commits the pending
        // switch, without a real process start.
        NextStart().attach(run.app.baseContext)
        assertFalse(TenantManager.hasPendingSwitch(run.app))
        // The chosen tenant name maps to Tenant.marmelade.
        assertEquals(Tenant.marmelade, TenantManager.current(run.app))
        // A fresh AppRun on the same launcher intent, so the UI is built again under the switched
        // tenant.
        val next = AppRun(500).start(launcher)
        assertTrue(next.top is TvActivity)
        next.shows("Bluefield")
        next.close()
    }
}
