/*
 * Formats one NEON_CHECK_LINK_RESULT log line. Only LINKED and UNLINKED count as authoritative,
 * and kept=1 marks every other outcome.
 */
package com.soltanex

object LinkCheckReceipt {
    enum class Outcome(val marker: String) {
        LINKED("linked"), UNLINKED("unlinked"),
        INVALID_RESPONSE("invalid_response"), TRANSPORT_FAILED("transport_failed");
        val authoritative get() = this == LINKED || this == UNLINKED
    }

    @JvmStatic @JvmOverloads fun marker(outcome: Outcome, storedLinked: Boolean, reason: String = "-"): String =
        "NEON_CHECK_LINK_RESULT outcome=${outcome.marker} stored_linked=${if (storedLinked) 1 else 0} " +
            "kept=${if (outcome.authoritative) 0 else 1} reason=$reason"
}
