/*
 * Drives an account merge through the real screens under Robolectric. startMerge resets the
 * server, links the device with a code, opens the merge screen from the Devices tab and picks VK
 * ID. Each test then follows the view model's phase: the browser's return link must lead through
 * Preview to Done, and an expired session must end in Error.
 */
package com.soltanex

import android.content.Intent
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import com.soltanex.neon.NeonActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account merge: TenantAccountLinkActivity and its view model against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountLinkTest {
    /**
     * Set only by startMerge, so each test must call it before touching run.
     */
    private lateinit var run: AppRun

    /** A device linked to account 1001 opens the merge screen from the Devices tab and picks VK ID. */
    private fun startMerge(overrides: String = ""): TenantAccountLinkActivity {
        // The reset with overrides comes before AppRun is created, and the tenant is pinned and
        // prefs opened before the code is exchanged.
        AppRun.resetServer(overrides)
        run = AppRun(500)
        TenantManager.pin(run.app, Tenant.hermes)
        PrefsManager.init(run.app)
        assertTrue(TenantManager.exchangeLinkCode(run.app, "K7X2AB") is LinkCodeResult.Linked)
        run.start(Intent(run.app, NeonActivity::class.java)).await("Устройства")
        run.click("Устройства").await("Объединить аккаунты")
        run.click("Объединить аккаунты")
        val screen = run.top as TenantAccountLinkActivity
        assertEquals(AccountLinkPhase.Choose, screen.vm.phase.value)
        // The VK ID click counts as done only once an ACTION_VIEW intent has left the app;
        // settling stops at 10 s, and only then is Waiting checked.
        run.click("VK ID").settleUntil(10_000) { run.outside.any { it.action == Intent.ACTION_VIEW } }
        assertEquals(AccountLinkPhase.Waiting, screen.vm.phase.value)
        return screen
    }

    @Test
    fun mergeRunsFromCheckingToDone() {
        val screen = startMerge()
        val vm = screen.vm
        // The URL the app sent out is passed to browse, whose result must be a hermes return link
        // carrying the session.
        val back = browse(run.outside.single { it.action == Intent.ACTION_VIEW }.dataString!!)
        assertTrue(back.startsWith("hermes://account/link/return?session="))
        // The return link reaches the running singleTask screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen, Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        // Up to 20 s for the return link to be processed before the preview is checked.
        run.settleUntil(20_000) { vm.phase.value is AccountLinkPhase.Preview }
        assertEquals(AccountLinkPhase.Preview(AccountLinkPreview.Ready(1001)), vm.phase.value)
        run.click("Объединить")
        run.settleUntil(10_000) { vm.phase.value is AccountLinkPhase.Done }
        // Done carries the account 1001 that the link code bound.
        assertEquals(AccountLinkPhase.Done(1001, true), vm.phase.value)
        assertTrue("Готово: аккаунты объединены." in run.text())
    }

    @Test
    fun expiredMergeSessionEndsInError() {
        // ttl_min=0 makes the session expire at once; the return link is never handed back, so the
        // phase reaches Error on its own.
        val vm = startMerge("account_link.ttl_min=0").vm
        browse(run.outside.single { it.action == Intent.ACTION_VIEW }.dataString!!)
        run.settleUntil(20_000) { vm.phase.value is AccountLinkPhase.Error }
        assertEquals(AccountLinkPhase.Error("Сессия истекла. Закройте экран и начните заново."), vm.phase.value)
    }
}
