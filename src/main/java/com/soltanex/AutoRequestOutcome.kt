package com.soltanex

/** Current outcome for one start request id. */
data class AutoRequestOutcome(
    val state: AutoRequestState,
    val reason: String,
    val receipt: AutoCommitReceipt?,
) {
    companion object {
        /**
         * An id not in the ledger, including an evicted one, reads as settled and terminal with no
         * receipt.
         */
        @JvmField
        val UNKNOWN = AutoRequestOutcome(AutoRequestState.TERMINAL, "unknown_request", null)
    }
}
