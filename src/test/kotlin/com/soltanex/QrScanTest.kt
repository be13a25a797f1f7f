/*
 * Checks that text scanned through TenantQrScannerActivity reaches MainActivity as a
 * NEON_QR_RESULT intent, and that TenantQr.parse accepts only links of the given tenant. The scan
 * helper answers the capture screen's request itself. The first test then starts MainActivity with
 * the intent the scanner sent, so the whole path runs. The second test calls the parser and
 * TenantRouting directly, with no activity.
 */
package com.soltanex

import android.Manifest
import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import java.net.URL

/** QR scan: TenantQrScannerActivity hands the scanned text to MainActivity, TenantQr reads its action. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    /** Scans [content] as the zxing capture screen would hand it back; returns what the scanner sends to MainActivity. */
    private fun scan(content: String): Intent {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(TenantQrScannerActivity::class.java).setup().get()
        // The scanner must already have started the capture screen for a result. Its intent is
        // kept so that receiveResult answers that same request.
        val capture = shadowOf(scanner).nextStartedActivityForResult.intent
        assertEquals(TenantQrCaptureActivity::class.java.name, capture.component!!.className)
        // The scanned text goes under "SCAN_RESULT", the extra in which the zxing capture screen
        // returns it.
        shadowOf(scanner).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", content))
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name to "com.soltanex.NEON_QR_RESULT", main.component!!.className to main.action)
        return main
    }

    @Test
    fun scannedFriendLinkAndTvCodeReachTheirAction() {
        AppRun.resetServer()
        val run = AppRun(500)
        TenantManager.pin(run.app, Tenant.hermes)
        PrefsManager.init(run.app)
        // The seeded account's invite code, as its owner's QR carries it.
        val state = JSONObject(URL(BuildConfig.API_OVERRIDE + "/stub/state").readText()).getJSONArray("accounts")
        // Picks the seeded account whose code is K7X2AB and takes its ref_code; first throws if no
        // account matches.
        val ref = (0 until state.length()).map(state::getJSONObject).first { it.getString("code") == "K7X2AB" }.getString("ref_code")
        // Linking is not finished when start returns, so this polls for up to 10 s of real time
        // until isLinked turns true.
        run.start(scan("vpnr://friend/$ref?tenant=hermes")).settleUntil(10_000) { PrefsManager.isLinked }
        assertEquals("Устройство подключено!", ShadowToast.getTextOfLatestToast())
        run.start(scan("hermes://tv/12345678"))
        assertEquals("Код телевизора: 12345678", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkOfAnotherTenantIsRefused() {
        // A link that names another tenant, whether by its source or tenant query or by a foreign
        // host, parses to null.
        assertNull(TenantQr.parse("vpnr://friend/REF123?source=marmelade", Tenant.hermes))
        assertNull(TenantQr.parse("hermes://connect/REF123?tenant=krepost", Tenant.hermes))
        assertNull(TenantQr.parse("https://sub.bluefield.example/sub2/REF123", Tenant.hermes))
        // The same source link is accepted once its own tenant is the one given.
        assertEquals(TenantQr.Link(token = "REF123"), TenantQr.parse("vpnr://friend/REF123?source=marmelade", Tenant.marmelade))
        assertEquals(Tenant.krepost, TenantRouting.fromLink("vpnr://start/krepost"))
    }
}
