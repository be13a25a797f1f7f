/*
 * Shows a short toast confirming that a deferred support request was sent.
 */
package com.soltanex

import android.widget.Toast

internal fun MainActivity.retryTicketToast() {
    Toast.makeText(this, "Отложенное обращение отправлено!", Toast.LENGTH_SHORT).show()
}
