/*
 * Turns an expiry string and remaining traffic into a subscription status, a display line, an
 * optional hint with a warning flag, and a yes or no on connecting. expiryMillis parses the date
 * and days classifies it against the current time. Both canConnect and view build on that
 * classification.
 */
package com.soltanex.neon

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Отображение подписки и правила доступа. */
object SubscriptionDisplay {

    /**
     * NONE means a blank expiry string, and UNKNOWN means a non-blank string that neither date
     * format parses.
     */
    enum class Days { ACTIVE, EXPIRED, NONE, UNKNOWN }

    data class View(val days: Days, val line: String, val hint: String?, val warn: Boolean)

    /** Текст отказа. */
    const val REFUSED_TEXT =
        "Подписка закончилась и трафик исчерпан — продлите во вкладке «Оплата»"

    /** Момент истечения (epoch ms) или null, если даты нет / нераспознана. */
    @JvmStatic
    fun expiryMillis(expiresAt: String): Long? {
        val raw = expiresAt.trim()
        if (raw.isEmpty()) return null
        // Tries a full timestamp read as UTC first, then a date-only form in the default time
        // zone; a failed parse gives null.
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(raw)?.time
        }.getOrNull() ?: runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(raw)?.time
        }.getOrNull()
    }

    @JvmStatic
    fun days(expiresAt: String, nowMs: Long): Days {
        if (expiresAt.isBlank()) return Days.NONE
        val exp = expiryMillis(expiresAt) ?: return Days.UNKNOWN
        // An expiry exactly equal to nowMs counts as EXPIRED.
        return if (exp > nowMs) Days.ACTIVE else Days.EXPIRED
    }

    /** Connect разрешён при активной подписке, остатке трафика > 0 или ручном bunker-режиме. */
    @JvmStatic
    fun canConnect(expiresAt: String, remainingGb: Float, nowMs: Long, manualBunker: Boolean): Boolean =
        manualBunker ||
            remainingGb > 0f ||
            days(expiresAt, nowMs) == Days.ACTIVE

    @JvmStatic
    fun view(expiresAt: String, remainingGb: Float, nowMs: Long): View {
        val d = days(expiresAt, nowMs)
        val expMs = expiryMillis(expiresAt)
        // Never null for ACTIVE or EXPIRED, since both need a parsed expiry; formatted in the
        // default time zone.
        val dateStr = expMs?.let { SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date(it)) }
        val hasGb = remainingGb > 0f

        val line = when (d) {
            Days.ACTIVE -> "до $dateStr"
            Days.EXPIRED -> "истекла $dateStr"
            Days.NONE -> "VPN-подписки нет"
            // Shows the raw unparsed value, cut to 32 characters.
            Days.UNKNOWN -> "срок: ${expiresAt.trim().take(32)}"
        }

        // warn выставляется для истёкшей или отсутствующей подписки.
        val (hint, warn) = when {
            // Example: ACTIVE with 0 GB gets a hint but warn false, while UNKNOWN, or ACTIVE with
            // traffic, gets no hint.
            d == Days.ACTIVE && !hasGb -> Pair(
                "Трафик 0 ГБ: VPN-серверы работают, а мобильные серверы (для белых " +
                    "списков на LTE) расходуют ГБ и без них не подключаются. Докупите ГБ во " +
                    "вкладке «Оплата».",
                false,
            )
            (d == Days.EXPIRED || d == Days.NONE) && hasGb -> Pair(
                "Подключаются только мобильные серверы — они расходуют ГБ. " +
                    "Продлите VPN во вкладке «Оплата».",
                true,
            )
            (d == Days.EXPIRED || d == Days.NONE) && !hasGb -> Pair(
                "Подписка и трафик закончились — продлите во вкладке «Оплата».",
                true,
            )
            else -> Pair(null, false)
        }

        return View(d, line, hint, warn)
    }
}
