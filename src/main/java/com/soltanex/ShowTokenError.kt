package com.soltanex

import android.widget.TextView

/** Показать сообщение об ошибке получения токена с сервера. */
internal fun showTokenError(label: TextView) {
    // This replaces any earlier label text and updates nothing else.
    label.text = "Ошибка получения токена"
}
