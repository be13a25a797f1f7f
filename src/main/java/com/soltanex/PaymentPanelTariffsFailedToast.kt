/*
 * Runnable that closes the loading dialog and shows a short toast saying the tariffs could not be
 * loaded.
 */
package com.soltanex

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

class PaymentPanelTariffsFailedToast(
    private val loadingDialog: AlertDialog,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        loadingDialog.dismiss()
        Toast.makeText(activity, "Не удалось загрузить тарифы", Toast.LENGTH_SHORT).show()
    }
}
