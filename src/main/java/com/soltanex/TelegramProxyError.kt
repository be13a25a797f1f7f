/*
 * Closes the loading dialog, then shows the exception message in a short toast.
 */
package com.soltanex

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

internal fun showTelegramProxyError(loadingDialog: AlertDialog, activity: MainActivity, e: Exception) {
    loadingDialog.dismiss()
    Toast.makeText(activity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
}
