/*
 * Retries a saved support ticket once: builds a multipart payload, posts it through the activity's
 * two-stage send, and on success deletes the saved files and notifies the UI on the main thread.
 * Errors are only logged, and the in-flight flag is cleared in every case.
 */
package com.soltanex

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-shot silent retry for a support ticket that was saved after a failed
 * send. On success the saved ticket and screenshot files are deleted.
 */
internal class RetrySendPendingTicketTask(
    private val message: String?,
    private val deviceInfo: String?,
    private val logs: String,
    private val screenshot: ByteArray?,
    private val activity: MainActivity,
    private val ticketFile: File,
    private val screenshotFile: File,
) {
    suspend operator fun invoke() {
        try {
        // A null message or device info throws here and is caught, so the saved files stay in
        // place for a later retry.
        val message = message!!
        val deviceInfo = deviceInfo!!
        val payload =
            TenantSupportPayload(
                message = message,
                deviceInfo = deviceInfo,
                logs = logs.takeIf { it.isNotEmpty() },
                screenshot = screenshot,
                appVersion = "2.18.179-hermes-dev25",
                platform = activity.packageName,
            ).toMultipart(activity.supportMultipartBoundary())

        val ts =
            activity.twoStageSend(
                "/api/apk/support-ticket",
                payload.body,
                payload.contentType,
                true,
            )
        // When the send fails, nothing is deleted, so the ticket stays pending.
        if (ts.first) {
            VpnLogger.i("retrySendPendingTicket: OK via ${ts.second}")
            ticketFile.delete()
            screenshotFile.delete()
            VpnLogger.i("Pending ticket sent successfully")
            withContext(Dispatchers.Main) {
                retrySendPendingTicketSuccess(activity)
            }
        }
        } catch (ex: Exception) {
            VpnLogger.w("Retry pending ticket failed: ${ex.message}")
        } finally {
            // This runs even after an exception, so later retries are not blocked.
            MainActivity.ticketRetryInFlight.set(false)
        }
    }
}
