/*
 * Refreshes the cashback badge from stored preferences and reposts itself on the activity's
 * handler once a minute. When cashback is active it shows the end date, or a finished message once
 * that date has passed. When cashback is only upcoming it shows the start date with a countdown
 * from formatCountdown, or a starting message once the start has passed. An empty date leaves the
 * badge unchanged.
 */
package com.soltanex

import java.text.SimpleDateFormat
import java.util.Locale

class CashbackTimerTask(
    private val dateFormat: SimpleDateFormat,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        try {
            val now = System.currentTimeMillis()
            val pct = PrefsManager.cashbackPercentage
            val fmt = SimpleDateFormat("dd.MM", Locale.US)

            if (PrefsManager.cashbackActive) {
                val endStr = PrefsManager.cashbackEndDate
                if (endStr.isNotEmpty()) {
                    // Adds one day minus 1 ms, so a parse at midnight keeps cashback active
                    // through 23:59:59.999 of the end day; a null parse counts as epoch and reads
                    // as finished.
                    val endMs = (dateFormat.parse(endStr)?.time ?: 0L) + 86400000L - 1L
                    val diff = endMs - now
                    val label = try { fmt.format(dateFormat.parse(endStr)!!) } catch (_: Exception) { endStr }
                    if (diff > 0) {
                        activity.cashbackBadge?.setText("Активен кэшбэк -${pct.toInt()}% до $label")
                    } else {
                        activity.cashbackBadge?.setText("Кэшбэк завершён")
                    }
                }
            } else if (PrefsManager.cashbackUpcoming) {
                val startStr = PrefsManager.cashbackStartDate
                if (startStr.isNotEmpty()) {
                    val startMs = dateFormat.parse(startStr)?.time ?: 0L
                    val diff = startMs - now
                    val label = try { fmt.format(dateFormat.parse(startStr)!!) } catch (_: Exception) { startStr }
                    if (diff > 0) {
                        activity.cashbackBadge?.setText("Кэшбэк -${pct.toInt()}% с $label (через ${activity.formatCountdown(diff)})")
                    } else {
                        activity.cashbackBadge?.setText("Кэшбэк -${pct.toInt()}% начинается...")
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore timer update errors
        }
        // Sits outside the try, so a failed update still reschedules the next run; something else
        // must post the first run.
        activity.handler.postDelayed(this, 60000)
    }
}
