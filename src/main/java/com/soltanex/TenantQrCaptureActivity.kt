/*
 * Library capture screen, subclassed unchanged so the scan options can name it.
 */
package com.soltanex

import com.journeyapps.barcodescanner.CaptureActivity

class TenantQrCaptureActivity : CaptureActivity()
