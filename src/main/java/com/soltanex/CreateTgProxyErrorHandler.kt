/*
 * Handles a failed proxy-creation request by closing the loading dialog and showing the exception
 * message in a short toast.
 */
package com.soltanex

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

suspend fun MainActivity.createTgProxyErrorHandler(
    loadingDialog: AlertDialog,
    e: Exception
) {
    loadingDialog.dismiss()
    Toast.makeText(this@createTgProxyErrorHandler, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
}
