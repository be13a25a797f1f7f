/*
 * Runnable that closes a progress dialog and shows a short toast reporting a load failure, with no
 * error detail.
 */
package com.soltanex

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

class MyDevicesLoadFailedToast(
    private val progressDialog: AlertDialog,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        progressDialog.dismiss()
        Toast.makeText(activity, "Ошибка загрузки", Toast.LENGTH_SHORT).show()
    }
}
