/*
 * Closes the loading dialog, then shows the existing-proxy dialog with the raw body, or the create
 * dialog with the available megabytes parsed from it.
 */
package com.soltanex

import androidx.appcompat.app.AlertDialog

internal fun handleTelegramProxyResult(loadingDialog: AlertDialog, exists: Boolean, activity: MainActivity, body: String) {
    loadingDialog.dismiss()
    if (exists) activity.showExistingProxyDialog(body)
    else {
        // A missing or unparsable available_mb becomes 0; "available_mb": 12.5 gives 12.5f.
        val mb = Regex(""""available_mb"\s*:\s*([\d.]+)""").find(body)?.groupValues?.get(1)?.toFloatOrNull() ?: 0f
        activity.showCreateProxyDialog(mb)
    }
}
