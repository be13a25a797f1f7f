package com.soltanex

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkInfo
import com.soltanex.neon.NeonNet
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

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

    @Test
    fun apiDialsTheValidatedPhysicalNetwork() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.clearAllNetworks()
        // Listed first and with the higher id, so neither the list order nor the id tie-break picks the validated one.
        val plain = ShadowNetwork.newInstance(17)
        val validated = ShadowNetwork.newInstance(2)
        for ((net, caps) in listOf(plain to listOf(NET_CAPABILITY_INTERNET), validated to listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED))) {
            cm.addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            cm.setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().apply { caps.forEach { shadowOf(this).addCapability(it) } })
        }
        assertFalse(NeonNet.refreshLink(hwid))
        assertEquals(0, shadowOf(plain).boundSocketCount())
        assertTrue(shadowOf(validated).boundSocketCount() > 0)
    }

    @Test
    fun stalledUploadOverTheTunnelEndsItsLegAndThePhysicalOneSends() {
        // The tunnel's SOCKS listener takes the CONNECT and then reads nothing more.
        val socks = AppRun.socksListener(ServerSocket().apply { receiveBufferSize = 1024; bind(InetSocketAddress("127.0.0.1", 0)) }) { _, _ ->
            Thread.sleep(Long.MAX_VALUE) // the connection stays open, unread
        }
        try {
            assertTrue(MyVpnService.socksSessions.publish(SocksSession(1, socks.localPort, "u", "p")))
            // Larger than the loopback buffers: the write blocks once they are full.
            val body = ByteArray(ProtectedApiPolicy.MAX_UPLOAD_BYTES) { 'x'.code.toByte() }
            val started = System.nanoTime()
            val sent = runBlocking { Robolectric.buildActivity(MainActivity::class.java).get().twoStageSend("/api/apk/logs", body) }
            assertEquals(true, sent.first)
            assertEquals(1, JSONObject(URL(BuildConfig.API_OVERRIDE + "/stub/state").readText()).getJSONObject("logs").getInt("count"))
            // The stalled leg is aborted within the read timeout of a large body (60 s).
            var marker: String? = null
            while (marker == null && System.nanoTime() - started < 75_000_000_000L) {
                marker = ShadowLog.getLogs().map { it.msg }.firstOrNull { it.startsWith("API_UPLOAD") && "stalled=1" in it }
                Thread.sleep(200)
            }
            val queued = Regex("queued=(\\d+)").find(marker ?: "")?.groupValues?.get(1)?.toInt() ?: 0
            assertTrue(marker, queued in 1 until body.size)
        } finally {
            socks.close()
            MyVpnService.socksSessions.clear()
        }
    }
}
