/*
 * Handles a failed update download by closing the progress dialog and showing the exception
 * message in a long toast.
 */
package com.soltanex

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

suspend fun MainActivity.downloadUpdateErrorHandler(
    progressDialog: AlertDialog,
    e: Exception
) {
    progressDialog.dismiss()
    Toast.makeText(this@downloadUpdateErrorHandler,
        "Download failed: ${e.message}",
        Toast.LENGTH_LONG).show()
}
