/*
 * Turns the proxy-deletion HTTP reply into UI: it closes the loading dialog, then shows either an
 * error toast or an alert with the refunded megabytes.
 */
package com.soltanex

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

suspend fun MainActivity.deleteTgProxyResponseHandler(
    loadingDialog: AlertDialog,
    responseCode: Int,
    body: String
) {
    loadingDialog.dismiss()

    if (responseCode !in 200..299) {
        val errorMsg = Regex("\"error\"\\s*:\\s*\"([^\"]*)\"")
            .find(body)?.groupValues?.get(1) ?: "Ошибка удаления"
        Toast.makeText(this@deleteTgProxyResponseHandler, errorMsg, Toast.LENGTH_SHORT).show()
        return
    }

    // Captures digits and dots after "returned_mb", so a value like "1.2.3" fails toFloatOrNull
    // and falls back to 0.
    val returnedMb = Regex("\"returned_mb\"\\s*:\\s*([\\d.]+)")
        .find(body)?.groupValues?.get(1)?.toFloatOrNull() ?: 0f

    AlertDialog.Builder(this@deleteTgProxyResponseHandler)
        .setTitle("Прокси удалён")
        .setMessage("Возвращено %.0f МБ на ваш баланс.".format(returnedMb))
        .setPositiveButton("OK", null)
        .show()
}
