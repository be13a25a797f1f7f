/*
 * Tests the config repository against the server at API_OVERRIDE. Before each test the server is
 * reset through POST /stub/reset, the hermes tenant is pinned and a new repository is built. A
 * loaded config feeds ServerRepository's list and selection. A failed fetch must fall back to the
 * encrypted cache and leave it unchanged. Subscription lines are parsed to server JSON and
 * committed through PrefsManager.
 */
package com.soltanex

import com.soltanex.neon.ServerRepository
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Server config: fetched from the stand-in server, decrypted, cached, listed. Needs the server on API_OVERRIDE. */
@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryTest {
    /**
     * A getter, so each use reads the Application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server("")
        TenantManager.pin(app, Tenant.hermes)
        newProcess()
    }

    @Test
    fun loadsConfigFromServerAndListsServers() {
        // The cast fails the test if load returns anything but Success.
        val accepted = (repo().load() as ConfigLoadResult.Success).accepted
        // "fresh" marks a config fetched now; the fallback test expects "cache" instead.
        assertEquals("fresh", accepted.source)
        assertEquals(accepted.configSha256, ConfigRepositoryProvider.current()?.configSha256)
        // Pairs of uid and group in the repository's order: six servers, where the subscription
        // rows have short uids and no host in them.
        assertEquals(
            listOf(
                "hysteria2:fi1.northwind-nodes.example:8443" to "Hysteria", "reality:nl1.northwind-nodes.example:443" to "VPN Reality",
                "sub-h2" to "Подводная лодка", "sub-h3" to "Подводная лодка",
                "reality:m1.northwind-nodes.example:443" to "Мобильные · Reality", "xhttp:x1.northwind-nodes.example:443" to "Мобильные · XHTTP",
            ),
            ServerRepository.list().map { it.uid to it.group },
        )
        // Choosing a listed uid turns auto-select off and leaves nothing to choose.
        ServerRepository.select("reality:nl1.northwind-nodes.example:443")
        assertFalse(ServerRepository.autoSelect)
        assertFalse(ServerRepository.selectionNeedsChoice())
        // A uid that names no listed server, such as "gone", makes the selection need a choice
        // again.
        ServerRepository.select("gone")
        assertTrue(ServerRepository.selectionNeedsChoice())
    }

    @Test
    fun badOrMissingConfigKeepsTheCachedOne() {
        // Cold start, nothing cached, server has no config.
        server("config.mode=missing")
        // On a cold start with nothing cached, a missing config is a Failure with this code.
        assertEquals(ConfigLoadResult.Failure("CONFIG_UNAVAILABLE"), repo().load())
        server("")
        newProcess()
        val good = (repo().load() as ConfigLoadResult.Success).accepted
        // Snapshot of the stored encrypted cache after the good load, compared byte-for-byte after
        // each bad fetch.
        val cache = PrefsManager.encryptedConfigCache
        // Each bad mode runs in a new process with a forced refresh, and the mode is the assertion
        // message. The result must come from the cache, with the good hash, and the stored cache
        // must be untouched.
        for (mode in listOf("reject", "corrupt", "missing")) {
            server("config.mode=$mode")
            newProcess()
            val got = (repo().refresh(force = true) as ConfigLoadResult.Success).accepted
            assertEquals(mode, "cache", got.source)
            assertEquals(mode, good.configSha256, got.configSha256)
            assertEquals(mode, cache, PrefsManager.encryptedConfigCache)
        }
        // After three fallbacks the list still holds all six servers.
        assertEquals(6, ServerRepository.list().size)
    }

    @Test
    fun subscriptionLinesKeepTheirFields() {
        val uuid = "7f3c8a2e-1b4d-4e6f-9a0b-2c3d4e5f6a7b"
        val parsed = TenantSubscription.parse(
            "vless://$uuid@r.example:443?type=tcp&security=reality&sni=www.cloudflare.com&pbk=Zx4G7p&sid=6ba851&fp=chrome#NL\n" +
                "hysteria2://pa+ss@h.example:8443?sni=h.example&obfs=salamander&obfs-password=s3cr3t+obfs%2Fpass&insecure=0#FI\n" +
                "vless://$uuid@x.example:443?type=xhttp&security=tls&sni=x.example&path=%2Fxh&mode=auto#X\n",
        )
        assertEquals(uuid, parsed.uuid)
        // Destructured in line order: Reality, Hysteria2, XHTTP.
        val (reality, hy, xhttp) = (0 until 3).map { parsed.servers.getJSONObject(it) }
        // TYPE "vpn" is not in the URL, so the parser adds it.
        assertEquals(listOf("reality", "www.cloudflare.com", "Zx4G7p", "6ba851", "vpn"),
            listOf("transport", "sni", "pbk", "sid", "TYPE").map(reality::getString))
        // The obfs password is percent-decoded (%2F becomes /), while + stays literal in both the
        // password and the query value.
        assertEquals(listOf("hysteria2", "h.example", "pa+ss", "salamander", "s3cr3t+obfs/pass"),
            listOf("transport", "sni", "hy_password", "hy_obfs", "hy_obfs_password").map(hy::getString))
        assertEquals(listOf("xhttp", "x.example", "/xh"), listOf("transport", "sni", "path").map(xhttp::getString))
        // As NeonNet stores it: every line is a usable server; a config without xhttp keeps port 443.
        val snapshot = ConfigSnapshotParser.parse(JSONObject().put("app_servers", parsed.servers).toString())
        assertTrue(snapshot.quarantinedItems.isEmpty())
        assertTrue(PrefsManager.commitServerConfig("", AcceptedConfig(snapshot, "subscription", "tenant-subscription", 0L)))
        assertEquals(443, PrefsManager.xhttpPort)
        // Only the three parsed lines count; rows of transport "submarine" are left out of the
        // count.
        assertEquals(3, ServerRepository.list().count { it.transport != "submarine" })
    }

    /**
     * A fixed hwid, so every call asks the provider for the same device's repository.
     */
    private fun repo() = ConfigRepositoryProvider.get(app, "cfg-test-hwid")

    /** The repository lives as long as the process; a new one stands for an app restart. */
    private fun newProcess() = AppRun.newConfigRepository()

    /**
     * The overrides text is the request body; an empty body restores defaults, and anything but
     * 200 fails the test.
     */
    private fun server(overrides: String) {
        val c = URL(BuildConfig.API_OVERRIDE + "/stub/reset").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(overrides.toByteArray()) }
        assertEquals(200, c.responseCode)
    }
}
