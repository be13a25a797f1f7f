/*
 * Runnable that closes the loading dialog, then has the activity build the payment dialog from the
 * given tariffs.
 */
package com.soltanex

import androidx.appcompat.app.AlertDialog

class PaymentPanelTariffsLoaded(
    private val loadingDialog: AlertDialog,
    private val activity: MainActivity,
    private val tariffs: List<TenantTariff>
) : Runnable {
    override fun run() {
        loadingDialog.dismiss()
        activity.buildPaymentDialog(tariffs)
    }
}
