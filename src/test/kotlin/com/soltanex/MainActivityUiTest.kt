/*
 * Drives MainActivity under Robolectric against the API server at BuildConfig.API_OVERRIDE. It
 * reseeds that server over HTTP before each scenario and reads its /stub/state JSON to check what
 * the app delivered. open() must run first in each UI test: it resets the server, links the device
 * and starts the activity, and it leaves run set for the helpers that follow. Checks poll through
 * settleUntil, which advances the run until a condition holds and then fails with the screen text.
 * The last test builds a bare Activity to show the captcha library's offline dialog alone.
 */
package com.soltanex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.vk.id.captcha.web.offline.NoInternetDialogFragment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** MainActivity opened plainly: its older UI, the three fragments and their dialogs, against the stand-in API server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityUiTest {
    /**
     * Set only by open(), and used afterwards by settleUntil and pick; calling those before open()
     * throws the lateinit uninitialized error.
     */
    private lateinit var run: AppRun

    /** Restores the server's seed, with [seed] (key=value lines) laid over it. */
    private fun reset(vararg seed: String) {
        // The seed strings are joined with newlines into one POST body, and any status other than
        // 200 fails the test before any app state is built.
        val c = URL(BuildConfig.API_OVERRIDE + "/stub/reset").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(seed.joinToString("\n").toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    /** A linked device, then MainActivity as a plain start. */
    private fun open(vararg seed: String): MainActivity {
        // The server is reseeded before the link code is exchanged, so the exchange runs against
        // fresh state; a result other than Linked fails the test here.
        reset(*seed)
        run = AppRun(500)
        TenantManager.pin(run.app, Tenant.hermes)
        PrefsManager.init(run.app)
        assertTrue(TenantManager.exchangeLinkCode(run.app, "K7X2AB") is LinkCodeResult.Linked)
        PrefsManager.tutorialVersion = 1
        run.start(Intent(run.app, MainActivity::class.java))
        // run.top is cast to MainActivity, so a different activity on top makes this throw
        // ClassCastException.
        return run.top as MainActivity
    }

    /**
     * Parses the server state again on every call, so polling loops see tickets as they arrive;
     * the result is tickets.items.
     */
    private fun tickets(): JSONArray =
        JSONObject(URL(BuildConfig.API_OVERRIDE + "/stub/state").readText()).getJSONObject("tickets").getJSONArray("items")

    /**
     * run.settleUntil can return without done() holding, so it is checked again here and a timeout
     * fails with the screen text.
     */
    private fun settleUntil(maxMs: Long, done: () -> Boolean) {
        run.settleUntil(maxMs, done)
        assertTrue("not reached; screen:\n${run.text()}", done())
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pick(item: Int) {
        // The list dialog may appear only after async work, so this waits until the latest dialog
        // is an AlertDialog whose listView exists.
        settleUntil(10_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        val list = dialog().listView
        // performItemClick needs a row view, so one is built from the adapter for that position;
        // the 300 ms settle lets the dialog the click opens appear.
        list.performItemClick(list.adapter.getView(item, null, list), item, 0)
        run.settle(300)
    }

    /**
     * Depth-first search that returns the first EditText under v, or null when there is none; it
     * reaches the field inside a dialog's decor view.
     */
    private fun editText(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    @Test
    fun plainOpenShowsTheOlderUiWithItsThreeFragments() {
        val ma = open()
        assertTrue(run.text(), "Сервер: автовыбор" in run.text())
        run.click("Оплата")
        // The expected date comes from PrefsManager.expiresAt, parsed as an ISO local date-time
        // and formatted dd.MM.yyyy.
        val expiry = LocalDateTime.parse(PrefsManager.expiresAt).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        assertTrue(run.text(), "Осталось: 42.5 ГБ" in run.text() && "Окончание: $expiry" in run.text())
        run.click("Помощь")
        ma.findViewById<EditText>(R.id.help_message_input).setText("VPN не подключается")
        run.click("Отправить")
        // The ticket is sent asynchronously, so the server is polled until exactly one ticket is
        // stored; its message and a logs part are then checked.
        settleUntil(20_000) { tickets().length() == 1 }
        val ticket = tickets().getJSONObject(0)
        assertEquals("VPN не подключается", ticket.getJSONObject("fields").getString("message"))
        assertTrue(ticket.getJSONObject("parts").has("logs"))
        settleUntil(5_000) { ShadowToast.showedToast("Обращение отправлено!") }
        run.click("Друзья")
        // The Friends tab fills in from the server, so the wait keys on "0 дней" appearing before
        // the other labels are checked.
        settleUntil(10_000) { "0 дней" in run.text() }
        assertTrue("Приглашено" in run.text() && "0 ГБ" in run.text())
    }

    @Test
    fun failedTicketIsSavedAndResentOnTheNextStart() {
        // fail.paths makes the server fail the support-ticket endpoint, so this send fails and the
        // ticket is kept in filesDir.
        val ma = open("fail.paths=/api/apk/support-ticket")
        // The byte array is sent as the screenshot part, which the resend check below finds on the
        // delivered ticket.
        ma.sendSupportTicket("Нет соединения", byteArrayOf(1, 2, 3), false)
        settleUntil(30_000) { ShadowToast.showedToast("Ошибка отправки. Сохранено.") }
        assertEquals(0, tickets().length())
        // The send history text records the failure with a leading ✗.
        assertTrue(ma.getLogSendHistoryText().startsWith("✗"))
        val saved = File(ma.filesDir, "pending_ticket.json")
        assertTrue(saved.isFile)
        // Reseeding without fail.paths lets the next delivery succeed.
        reset()
        // The next start resends it after its 10 s hold-off.
        run.start(Intent(run.app, MainActivity::class.java))
        // idleFor moves the main looper 11 s forward, past the hold-off, so the delayed resend
        // runs without any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        settleUntil(20_000) { ShadowToast.showedToast("Отложенное обращение отправлено!") }
        val ticket = tickets().getJSONObject(0)
        assertEquals("Нет соединения", ticket.getJSONObject("fields").getString("message"))
        assertTrue(ticket.getJSONObject("parts").has("screenshot"))
        // The saved file is removed once the resend succeeds.
        assertFalse(saved.exists())
    }

    @Test
    fun renameRefusedByTheServerShowsItsErrorToast() {
        open()
        run.click("Друзья")
        run.click("Мои устройства")
        // Two list dialogs in turn, taking the first row of each; the dialog that follows has a
        // text field, which gets an 80-character name.
        pick(0)
        pick(0)
        editText(dialog().window!!.decorView)!!.setText("x".repeat(80))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settleUntil(10_000) { ShadowToast.showedToast("Ошибка") }
        // After the error toast, the server's devices are read to confirm that no run of x was
        // stored.
        val devices = JSONObject(URL(BuildConfig.API_OVERRIDE + "/stub/state").readText()).getJSONArray("devices")
        assertFalse(devices.toString().contains("xxxxx"))
    }

    @Test
    fun captchaOfflineDialogCancelledClosesTheCaptchaOnce() {
        // A plain Activity is enough, because the dialog is shown through the framework
        // fragmentManager.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = NoInternetDialogFragment()
        dialog.show(activity.fragmentManager, "no_internet")
        shadowOf(Looper.getMainLooper()).idle()
        // A back press cancels the dialog, and the dismissal follows the cancel.
        dialog.dialog.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one log line under VKCaptcha: a cancel followed by its dismissal must report the
        // close only once.
        assertEquals(listOf("captcha closed: Abandoned"), ShadowLog.getLogsForTag("VKCaptcha").map { it.msg })
    }
}
