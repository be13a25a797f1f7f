/*
 * Checks which server the Quick Settings tile connects to when auto-select is on. phone() resets
 * the server and links the device with a seeded code. It also marks VPN consent as given, sets the
 * network transport, stores the server and submarine lists, and turns auto-select on.
 * tileConnects() clicks the tile, settles until the service reports CONNECTED and returns the
 * active server's name. The tests vary the network, the remaining gigabytes and the server lists.
 * The last test makes every core start fail and checks that the service holds and retries.
 */
package com.soltanex

import android.net.NetworkCapabilities
import com.soltanex.neon.ServerRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/** What the Quick Settings tile connects to with auto-select on: the headless start's order, gates and hold. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MyVpnServiceTest.ShadowTunBuilder::class])
class QuickConnectTest {
    private lateinit var run: AppRun

    /**
     * host and sni are both built from uid. security is tls for an xhttp row and reality
     * otherwise, so each row is a complete server entry.
     */
    private fun row(uid: String, name: String, transport: String, type: String, ip: String) =
        """{"uid":"$uid","name":"$name","transport":"$transport","TYPE":"$type","host":"$uid.northwind-nodes.example","ip":"$ip",
            "port":443,"sni":"$uid.northwind-nodes.example","security":"${if (transport == "xhttp") "tls" else "reality"}","path":"/xh",
            "pbk":"Zx4G7p1Qm2Vb8Rk3Nw5Ty6Uh9Lc0Jd4Sa7Ef2Gh1Ik","sid":"6ba85179e30d4fc2"}"""

    /**
     * There is one row for each transport and TYPE pair, so the name that connects shows which
     * tier and protocol came first.
     */
    private val servers = listOf(
        row("vpn-reality", "Нидерланды", "reality", "vpn", "203.0.113.41"),
        row("x5-reality", "Мобильный Reality", "reality", "x5", "203.0.113.43"),
        row("vpn-xhttp", "Европа XHTTP", "xhttp", "vpn", "203.0.113.44"),
        row("x5-xhttp", "Мобильный XHTTP", "xhttp", "x5", "203.0.113.45"),
    ).joinToString(",", "[", "]")

    /** A linked phone with VPN consent, auto-select on, the given servers, on a network of [transport]. */
    private fun phone(transport: Int, servers: String = this.servers, submarines: String = "[]") {
        AppRun.resetServer()
        run = AppRun(300)
        TenantManager.pin(run.app, Tenant.hermes)
        PrefsManager.init(run.app)
        assertTrue(TenantManager.exchangeLinkCode(run.app, "K7X2AB") is LinkCodeResult.Linked)
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen is started.
        ShadowVpnService.setPrepareResult(null)
        network(transport)
        PrefsManager.allServersJson = servers
        PrefsManager.submarineServersJson = submarines
        ServerRepository.enableAuto()
    }

    private fun network(transport: Int) = AppRun.network(run.app, transport)

    /** Clicks the tile and returns the server it connected to. */
    private fun tileConnects(): String {
        // Waits for up to 20 s of real time. The assertion that follows turns a timeout into a
        // failure that shows the progress reached.
        run.clickTile().settleUntil(20_000) { MyVpnService.currentProgress() == ConnectionProgress.CONNECTED }
        assertEquals(ConnectionProgress.CONNECTED, MyVpnService.currentProgress())
        return PrefsManager.activeServerName
    }

    @Test
    fun theTileOrdersServersByTheNetwork() {
        // On Wi-Fi the XHTTP queue leads.
        phone(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("Европа XHTTP", tileConnects())
        // The tile's request is committed by the connect its dispatch bound.
        assertTrue(ShadowLog.getLogsForTag("VPNR").any { it.msg.startsWith("AUTO_COMMIT_RECEIPT") && "state=committed" in it.msg })
        // A second click stops the VPN. Waiting until the service is no longer running means the
        // next click starts a fresh connect.
        run.clickTile().settleUntil(10_000) { !MyVpnService.isRunning() }
        // On a cellular network the mobile tier leads, VLESS first.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals("Мобильный Reality", tileConnects())
    }

    @Test
    fun withNoGigabytesLeftTheTileSkipsTheMobileServers() {
        phone(NetworkCapabilities.TRANSPORT_CELLULAR)
        PrefsManager.remainingGb = 0f
        // The expiry is far ahead, so the gigabytes are the only change from the plain cellular
        // case. The result is the vpn-type Reality row instead of a mobile one.
        PrefsManager.expiresAt = "2099-01-01T00:00:00"
        assertEquals("Нидерланды", tileConnects())
    }

    @Test
    fun theTileStartsTheAutoSubmarineWhenNoServerQualifies() {
        // With no regular servers, the one submarine marked autoselect is the only candidate.
        phone(NetworkCapabilities.TRANSPORT_WIFI, servers = "[]", submarines = """[{"uid":"boat-1","name":"Лодка","domain":"boat.northwind-nodes.example",
            "forced_ip":"203.0.113.60","h3":false,"path":"/boat","autoselect":true}]""")
        assertEquals("Лодка", tileConnects())
    }

    @Test
    @Config(shadows = [MyVpnServiceTest.ShadowTunBuilder::class, MyVpnServiceTest.ShadowCore::class, MyVpnServiceTest.ShadowSeq::class],
        instrumentedPackages = ["vpnr", "go"])
    fun aTileStartWhoseServersAllFailHoldsAndRetries() {
        phone(NetworkCapabilities.TRANSPORT_WIFI)
        // Every core start now fails with this error. The counter is reset so that it counts only
        // the starts made in this test.
        MyVpnServiceTest.ShadowCore.error = "authentication failed, HTTP status code: 404"
        MyVpnServiceTest.ShadowCore.starts.set(0)
        run.clickTile().settleUntil(20_000) { MyVpnService.currentProgress() == ConnectionProgress.RETRYING }
        assertEquals(ConnectionProgress.RETRYING, MyVpnService.currentProgress())
        val firstPass = MyVpnServiceTest.ShadowCore.starts.get()
        // At least four starts means each of the four servers was tried in the first pass.
        assertTrue(firstPass >= 4)
        // Held, not ended: the tunnel and the wish stay, and the start is tried again.
        assertTrue(MyVpnService.isRunning() && MyVpnService.ownTunEstablished() && PrefsManager.vpnUserWantsOn)
        // A start beyond the first pass shows the held service tried again instead of ending.
        run.settleUntil(20_000) { MyVpnServiceTest.ShadowCore.starts.get() > firstPass }
        assertTrue(MyVpnServiceTest.ShadowCore.starts.get() > firstPass)
    }
}
