package com.soltanex.neon

import android.content.Intent
import com.soltanex.AppRun
import com.soltanex.BuildConfig
import com.soltanex.LinkCodeResult
import com.soltanex.PrefsManager
import com.soltanex.Tenant
import com.soltanex.TenantManager
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

/** The Vpn and Help tabs of a linked phone, through NeonActivity and the headless MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NeonAppTest {
    private lateinit var run: AppRun

    private fun open(prefs: PrefsManager.() -> Unit = {}) {
        AppRun.resetServer()
        run = AppRun(500)
        TenantManager.pin(run.app, Tenant.hermes)
        PrefsManager.init(run.app)
        assertTrue(TenantManager.exchangeLinkCode(run.app, "K7X2AB") is LinkCodeResult.Linked)
        PrefsManager.prefs()
        run.start(Intent(run.app, NeonActivity::class.java))
    }

    private fun shows(vararg texts: String) = run.await(*texts).let { screen -> texts.forEach { assertTrue("$it in:\n$screen", it in screen) } }

    @Test
    fun helpTabSendsTheLogsHeadlessAndShowsEachResult() {
        open()
        run.click("Помощь").click("Отправить логи")
        shows("Логи отправлены ✅", "✅   Сервер проекта")
        assertTrue(run.top is NeonActivity)
        assertEquals(1, JSONObject(URL(BuildConfig.API_OVERRIDE + "/stub/state").readText()).getJSONObject("logs").getInt("count"))
        assertTrue(run.text(), Regex("✅ \\d\\d\\.\\d\\d \\d\\d:\\d\\d · ").containsMatchIn(run.text()))
        // The server refuses the upload: the sheet ends in its failure state, the history adds ❌.
        AppRun.resetServer("fail.paths=/api/apk/logs")
        run.click("Готово").click("Отправить логи")
        shows("Не удалось отправить ❌", "Повторить")
        assertTrue(run.text(), Regex("❌ \\d\\d\\.\\d\\d \\d\\d:\\d\\d · none").containsMatchIn(run.text()))
        assertTrue(run.top is NeonActivity)
    }

    /** The ack endpoint as seen from InboxStore: message 1's send fails; the first send of message 2 waits while the user acks message 1. */
    @Implements(NeonNet::class)
    class ShadowAckNet {
        @Implementation
        fun ackMessage(hwid: String, id: Int, action: String): Int {
            if (id == 2 && !userActed) {
                userActed = true
                InboxStore.ack(RuntimeEnvironment.getApplication(), 1, "dismissed")
                val until = System.currentTimeMillis() + 10_000
                while ("\"id\":2" in PrefsManager.inboxAckQueue && System.currentTimeMillis() < until) Thread.sleep(20)
            }
            return if (id == 1) -1 else 200
        }

        companion object {
            @Volatile var userActed = false
        }
    }

    @Test
    @Config(shadows = [ShadowAckNet::class], instrumentedPackages = ["com.soltanex.neon"])
    fun anAckQueuedWhileThePollSendsStaysQueued() {
        val app = RuntimeEnvironment.getApplication()
        PrefsManager.init(app)
        // Message 2's ack is left from an earlier failed send; the poll sends it, and meanwhile the user acks message 1.
        PrefsManager.inboxAckQueue = """[{"id":2,"action":"dismissed"}]"""
        runBlocking { InboxStore.poll(app) }
        assertTrue(ShadowAckNet.userActed)
        assertEquals("""[{"id":1,"action":"dismissed"}]""", PrefsManager.inboxAckQueue)
    }

    @Test
    fun vpnTabCountsUnreadMessagesAndFlagsAStalePick() {
        open { autoSelectServer = false; selectedServerUid = "gone" }
        shows("Выбранного сервера больше нет", "Добро пожаловать")
        run.click("OK")
        // The silent message is seen only in the inbox sheet; reading it there clears the count.
        run.click("✉ 1").click("Плановые работы").click("OK")
        shows("✉")
        assertFalse(run.text(), "✉ 1" in run.text())
        // MainActivity turns auto-select on for the stale pick; the tab shows it.
        ShadowVpnService.setPrepareResult(null)
        run.click("НАЖМИ")
        shows("● Автовыбор")
        assertFalse(run.text(), "Выбранного сервера больше нет" in run.text())
    }
}
