package com.soltanex

import android.content.Intent
import android.net.Uri
import com.soltanex.neon.NeonActivity
import com.soltanex.neon.NeonBindStatus
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The browser's part: opens the tenant page the app handed outside on the stand-in server, returns where it redirects. */
internal fun browse(url: String): String {
    val u = URI(url)
    val c = URL(BuildConfig.API_OVERRIDE + u.rawPath + "?" + u.rawQuery).openConnection() as HttpURLConnection
    c.instanceFollowRedirects = false
    check(c.responseCode == 302)
    return c.getHeaderField("Location")
}

/** OAuth sign-in: TenantAuthActivity, the Custom Tab and the hermes://auth/callback deep link. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var run: AppRun

    @Before
    fun setUp() {
        AppRun.resetServer()
        run = AppRun(500)
        TenantManager.pin(run.app, Tenant.hermes)
        PrefsManager.init(run.app)
    }

    /** Starts sign-in with [provider] from the unlinked Vpn tab and returns the callback link the provider sends back. */
    private fun signIn(provider: String, label: String): String {
        run.start(Intent(run.app, NeonActivity::class.java)).await("Войти через $label")
        run.click("Войти через $label")
        val tab = run.outside.single { it.action == Intent.ACTION_VIEW }
        assertTrue(tab.dataString!!.startsWith("https://api.northwind.example/auth/$provider/app?hwid="))
        return browse(tab.dataString!!)
    }

    @Test
    fun callbackCodeStoresSessionAndShowsDeviceLinked() {
        val back = signIn("google", "Google")
        // The Vpn tab waits for the link while the browser is open (NeonActivity's bind poll).
        assertTrue(run.text(), "подтвержден" in run.await("подтвержден"))
        run.start(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        run.settleUntil(30_000) { "Трафик:" in run.text() }
        assertFalse(NeonBindStatus.pending)
        assertEquals("Вход выполнен", ShadowToast.getTextOfLatestToast())
        assertTrue(PrefsManager.appSession.isNotBlank() && PrefsManager.isLinked)
        assertEquals(1001L, PrefsManager.ownerUserId)
        assertTrue("${run.top}: ${run.text()}", run.top is NeonActivity)
        assertTrue(run.text(), "Трафик: 42.5 из 100.0 ГБ" in run.text())
    }

    @Test
    fun callbackWithAnotherStateIsRefused() {
        val back = signIn("google", "Google").replace(Regex("state=[^&]+"), "state=forged")
        run.start(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        assertEquals("Сессия входа истекла. Начните вход заново.", ShadowToast.getTextOfLatestToast())
        assertTrue(run.top is NeonActivity)
        assertTrue(PrefsManager.appSession.isEmpty())
        assertFalse(PrefsManager.isLinked)
    }
}
