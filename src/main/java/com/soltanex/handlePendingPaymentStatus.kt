/*
 * Reacts to a payment status. "succeeded" and "canceled" both clear pendingOrderId, and success
 * also refreshes traffic and link status.
 */
package com.soltanex

import android.widget.Toast

@Suppress("UnusedReceiverParameter")
internal fun MainActivity.handlePendingPaymentStatus(status: String?) {
    // Null or any other status string matches no branch and changes nothing.
    when (status) {
        "succeeded" -> {
            pendingOrderId = null
            Toast.makeText(this, "Оплата прошла успешно!", Toast.LENGTH_LONG).show()
            refreshTrafficFromServer()
            checkLinkStatus()
        }
        "pending" -> Toast.makeText(this, "Ожидание оплаты...", Toast.LENGTH_SHORT).show()
        "canceled" -> {
            pendingOrderId = null
            Toast.makeText(this, "Оплата отменена", Toast.LENGTH_SHORT).show()
        }
    }
}
