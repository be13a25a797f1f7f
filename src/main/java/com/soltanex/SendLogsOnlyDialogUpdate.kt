package com.soltanex

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Re-enables the log dialog buttons after a logs send; the neutral button
 * is hidden once the logs were sent.
 */
internal class SendLogsOnlyDialogUpdate(
    private val activity: MainActivity,
    private val sent: Ref.BooleanRef,
) {
    operator fun invoke() {
        // Null-safe calls make a missing dialog a no-op; any other exception is ignored.
        try {
            activity.logDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
            // Hidden, not re-enabled, after a successful send.
            if (sent.element) activity.logDialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.visibility = View.GONE
                else activity.logDialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.isEnabled = true
        } catch (_: Exception) {}
    }
}
