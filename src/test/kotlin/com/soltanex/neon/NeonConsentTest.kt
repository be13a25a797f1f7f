/*
 * Checks that NeonActivity connects only after the system's VPN consent comes back with RESULT_OK.
 * VpnService.prepare is made to return a consent intent, and tapping the connect button launches
 * it. A cancelled result starts nothing. An OK result after a later tap starts an activity with
 * the NEON_CONNECT action.
 */
package com.soltanex.neon

import android.app.Activity
import android.content.Intent
import com.soltanex.AppRun
import com.soltanex.PrefsManager
import com.soltanex.Tenant
import com.soltanex.TenantManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class NeonConsentTest {

    @Test
    fun refusedVpnConsentStartsNothing() {
        AppRun.resetServer()
        val run = AppRun()
        TenantManager.pin(run.app, Tenant.hermes)
        PrefsManager.init(run.app)
        // Compares the result's label, not its type.
        assertEquals("linked", TenantManager.exchangeLinkCode(run.app, "K7X2AB").label)
        // The system's consent screen: VpnService.prepare hands it back until the user agrees.
        val consent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        ShadowVpnService.setPrepareResult(consent)
        run.start(Intent(run.app, NeonActivity::class.java))
        run.await("НАЖМИ")
        run.click("НАЖМИ")
        val activity = run.top as NeonActivity
        // The consent intent is matched by component only.
        assertTrue(run.outside.any { it.component == consent.component })

        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        // peek leaves the queue as it is; null means no activity was started after the cancel.
        assertNull(shadowOf(run.app).peekNextStartedActivity())
        // Agreeing to a later prompt does connect: the consent result is what decides.
        run.click("НАЖМИ")
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        assertEquals("com.soltanex.NEON_CONNECT", shadowOf(run.app).peekNextStartedActivity()?.action)
    }
}
