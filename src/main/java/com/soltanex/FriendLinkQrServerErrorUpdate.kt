/*
 * Runnable that sets a TextView to a fixed server-error text.
 */
package com.soltanex

import android.widget.TextView

class FriendLinkQrServerErrorUpdate(private val view: TextView) : Runnable {
    override fun run() { view.text = "Ошибка сервера" }
}
