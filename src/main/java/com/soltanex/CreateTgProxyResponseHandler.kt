/*
 * Turns the proxy-creation HTTP reply into UI: it closes the loading dialog, then shows either an
 * error alert or the created-proxy dialog with the extracted links and limit.
 */
package com.soltanex

import androidx.appcompat.app.AlertDialog

suspend fun MainActivity.createTgProxyResponseHandler(
    loadingDialog: AlertDialog,
    responseCode: Int,
    body: String,
    limitGb: Int
) {
    loadingDialog.dismiss()

    if (responseCode !in 200..299) {
        // The first "error" string value becomes the alert text, and the default text is used when
        // no such key matches.
        val errorMsg = Regex("\"error\"\\s*:\\s*\"([^\"]*)\"")
            .find(body)?.groupValues?.get(1) ?: "Ошибка создания"
        AlertDialog.Builder(this@createTgProxyResponseHandler)
            .setTitle("Ошибка")
            .setMessage(errorMsg)
            .setPositiveButton("OK", null)
            .show()
        return
    }

    // A missing key yields an empty string rather than aborting, so the success dialog still
    // appears.
    val tgLink = Regex("\"tg_link\"\\s*:\\s*\"([^\"]*)\"")
        .find(body)?.groupValues?.get(1) ?: ""
    val shareUrl = Regex("\"share_url\"\\s*:\\s*\"([^\"]*)\"")
        .find(body)?.groupValues?.get(1) ?: ""

    showProxyCreatedDialog(tgLink, shareUrl, limitGb)
}
