/*
 * Asks for camera permission if it is missing, then runs a QR scan that uses the custom capture
 * screen. A non-blank result is handed to MainActivity as a NEON_QR_RESULT intent, with the raw
 * text under qr_content, so parsing is left to the receiver. The activity finishes once the scan
 * returns, when permission is refused, or when the scanner cannot be launched.
 */
package com.soltanex

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.soltanex.neon.NeonBindStatus

class TenantQrScannerActivity : ComponentActivity() {
    /**
     * Both launchers are fields so they are registered during construction, since result launchers
     * must be registered before the activity is started.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        val content = result.contents
        if (!content.isNullOrBlank()) {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .setAction("com.soltanex.NEON_QR_RESULT")
                    .putExtra("qr_content", content)
            )
        }
        // Finishes even after a cancelled or blank scan, so the screen never stays open once
        // scanning ends.
        finish()
    }

    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchScanner()
        } else {
            Toast.makeText(this, "Разрешите доступ к камере в настройках приложения и повторите", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrefsManager.ensureInitialized(this)
        // Runs on every creation, including recreation, because it comes before the early return
        // below.
        NeonBindStatus.cancel()
        // After recreation the registered callbacks still receive the pending scan or permission
        // result, so launching again here would start a second request.
        if (savedInstanceState != null) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) launchScanner() else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun launchScanner() {
        try {
            scanner.launch(
                ScanOptions()
                    .setCaptureActivity(TenantQrCaptureActivity::class.java)
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Наведите камеру на QR-код подключения")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        } catch (_: Exception) {
            // Launch errors are caught so a missing camera ends in a message and finish rather
            // than a crash.
            Toast.makeText(this, "Не удалось открыть камеру. Повторите попытку", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
