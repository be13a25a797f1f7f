/*
 * Formats the auto-reject log line; a null next key prints none.
 */
package com.soltanex

object CascadeRejectContinue {
    @JvmStatic
    fun marker(rejectedKey: String, reason: String, next: String?): String =
        "AUTO_REJECT_CONTINUE key=$rejectedKey reason=$reason next=${next ?: "none"}"
}
