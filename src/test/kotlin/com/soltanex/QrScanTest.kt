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

/** QR scan: TenantQrScannerActivity hands the scanned text to MainActivity, TenantQr reads its action. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    /** Scans [content] as the zxing capture screen would hand it back; returns what reaches MainActivity. */
    private fun scan(content: String): String {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(TenantQrScannerActivity::class.java).setup().get()
        val capture = shadowOf(scanner).nextStartedActivityForResult.intent
        assertEquals(TenantQrCaptureActivity::class.java.name, capture.component!!.className)
        shadowOf(scanner).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", content))
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("com.soltanex.NEON_QR_RESULT", main.action)
        return main.getStringExtra("qr_content")!!
    }

    @Test
    fun scannedFriendLinkAndTvCodeReachTheirAction() {
        assertEquals(TenantQr.Link(token = "REF123"), TenantQr.parse(scan("vpnr://friend/REF123?tenant=hermes"), Tenant.hermes))
        assertEquals(TenantQr.Link(tvCode = "12345678"), TenantQr.parse(scan("hermes://tv/12345678"), Tenant.hermes))
    }

    @Test
    fun linkOfAnotherTenantIsRefused() {
        assertNull(TenantQr.parse("vpnr://friend/REF123?source=marmelade", Tenant.hermes))
        assertNull(TenantQr.parse("hermes://connect/REF123?tenant=krepost", Tenant.hermes))
        assertNull(TenantQr.parse("https://sub.bluefield.example/sub2/REF123", Tenant.hermes))
        assertEquals(TenantQr.Link(token = "REF123"), TenantQr.parse("vpnr://friend/REF123?source=marmelade", Tenant.marmelade))
        assertEquals(Tenant.krepost, TenantRouting.fromLink("vpnr://start/krepost"))
    }
}
