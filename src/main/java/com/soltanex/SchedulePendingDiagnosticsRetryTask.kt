package com.soltanex

import kotlinx.coroutines.delay

/**
 * 10-second hold-off, then fire the saved ticket and logs retries.
 */
internal class SchedulePendingDiagnosticsRetryTask(
    private val hasTicket: Boolean,
    private val activity: MainActivity,
    private val hasLogs: Boolean,
) {
    suspend operator fun invoke() {
        // Both retries wait the same 10 s; the ticket retry starts before the logs retry.
        delay(10000L)
        if (hasTicket) activity.retrySendPendingTicket()
        if (hasLogs) activity.retrySendPendingLogs()
    }
}
