/*
 * Runnable that writes the exception's message into a TextView as an error.
 */
package com.soltanex

import android.widget.TextView

class FriendLinkQrErrorUpdate(private val view: TextView, private val e: Exception) : Runnable {
    override fun run() { view.text = "Ошибка: ${e.message}" }
}
