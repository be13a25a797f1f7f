/*
 * Runnable that closes a progress dialog, then shows a short toast carrying the exception's
 * message.
 */
package com.soltanex

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

class MyDevicesErrorToast(
    private val progressDialog: AlertDialog,
    private val activity: MainActivity,
    private val e: Exception
) : Runnable {
    override fun run() {
        progressDialog.dismiss()
        Toast.makeText(activity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
