package com.soltanex

import android.content.Context
import com.soltanex.neon.NeonNet
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Account link against the stand-in API server (BuildConfig.API_OVERRIDE, seed: stubs/server/seed.properties). */
@RunWith(RobolectricTestRunner::class)
class ApiLinkTest {
    private lateinit var app: Context
    private lateinit var hwid: String

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        TenantManager.pin(app, Tenant.hermes)
        // NeonNet keeps the first context it is given; each test runs in a new Application.
        NeonNet::class.java.getDeclaredField("ctxRef").apply { isAccessible = true }.set(NeonNet, null)
        NeonNet.initCtx(app)
        hwid = DeviceIdentity.hwid(app)
        val reset = URL(BuildConfig.API_OVERRIDE + "/stub/reset").openConnection() as HttpURLConnection
        reset.requestMethod = "POST"
        reset.doOutput = true
        reset.outputStream.close()
        assertEquals(200, reset.responseCode)
    }

    @Test
    fun linkCodeBindsDeviceAndLinkShowsSeededAccount() {
        assertFalse(NeonNet.refreshLink(hwid))
        // LinkCodeDialog's path: POST /api/apk/link-code through TenantApi.client, then NeonNet.refreshLink.
        assertEquals(LinkCodeResult.Linked(1001, false), TenantManager.exchangeLinkCode(app, "k7x2ab"))
        assertTrue(PrefsManager.isLinked)
        assertEquals(42.5f, PrefsManager.remainingGb, 0.001f)
        assertEquals(100f, PrefsManager.totalGb, 0.001f)
        val days = (LocalDateTime.parse(PrefsManager.expiresAt).toEpochSecond(ZoneOffset.UTC) -
            System.currentTimeMillis() / 1000) / 86_400.0
        assertEquals(30.0, days, 0.01)
        assertTrue(NeonNet.refreshLink(hwid))
    }

    @Test
    fun wrongCodesFailAndAreRateLimited() {
        // Letters outside the code alphabet are refused by the server, an unknown code is not found.
        assertEquals(LinkCodeResult.BadCode, TenantManager.exchangeLinkCode(app, "IIIIII"))
        repeat(4) { assertEquals(LinkCodeResult.NotFound, TenantManager.exchangeLinkCode(app, "ZZZZZZ")) }
        // Five wrong tries in a minute: even the right code is refused now, and nothing was linked.
        assertEquals(LinkCodeResult.RateLimited, TenantManager.exchangeLinkCode(app, "K7X2AB"))
        assertFalse(PrefsManager.isLinked)
        // A code is single-use: after a reset and a link, the same code is gone.
        setUp()
        assertTrue(TenantManager.exchangeLinkCode(app, "K7X2AB") is LinkCodeResult.Linked)
        assertEquals(LinkCodeResult.NotFound, TenantManager.exchangeLinkCode(app, "K7X2AB"))
    }

    @Test
    fun codeOfAnotherAccountRebindsDevice() {
        assertEquals(LinkCodeResult.Linked(1001, false), TenantManager.exchangeLinkCode(app, "K7X2AB"))
        assertEquals(LinkCodeResult.Linked(1002, true), TenantManager.exchangeLinkCode(app, "XPRD2Z"))
        assertEquals(1002L, PrefsManager.ownerUserId)
        assertEquals(0f, PrefsManager.remainingGb, 0.001f)
        assertEquals("expired", PrefsManager.linkedUsername)
    }
}
