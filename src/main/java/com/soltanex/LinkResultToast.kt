/*
 * Turns a device-link response code into a toast on the activity, with a null code reported as a
 * network error.
 */
package com.soltanex

import android.widget.Toast

class LinkResultToast(private val responseCode: Int?, private val activity: MainActivity) {
    fun show() {
        val msg = when (responseCode) {
            200 -> "Устройство успешно привязано!"
            403 -> "Сначала привяжите свой телефон через Telegram"
            404 -> "Код не найден. Проверьте код на устройстве"
            410 -> "Код истёк. Получите новый на устройстве"
            409 -> "Устройство уже привязано"
            null -> "Ошибка сети"
            else -> "Ошибка привязки: $responseCode"
        }
        // Only 200 and 403 stay up for the long duration; every other code, null included, uses
        // the short one.
        val dur = if (responseCode == 200 || responseCode == 403) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        Toast.makeText(activity, msg, dur).show()
    }
}
