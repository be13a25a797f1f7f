/*
 * Formats start decisions and commit receipts as one-line key=value log markers.
 */
package com.soltanex

/** Log markers for start decisions and commit receipts. */
object AutoStartMarkers {
    /**
     * Without a receipt, episode and runtimeGeneration print as -1. The phase name is lowercased,
     * and an empty reason prints as a dash.
     */
    @JvmStatic
    fun decision(decision: AutoStartDecision): String =
        "AUTO_START_DECISION requestId=${decision.request.requestId} " +
            "episode=${decision.receipt?.ownerEpisode ?: -1L} " +
            "runtimeGeneration=${decision.receipt?.runtimeGeneration ?: -1L} " +
            "phase=${decision.phase.name.lowercase()} action=${decision.action.marker} " +
            "reason=${decision.reason.ifEmpty { "-" }} source=${decision.request.source} " +
            "kind=${decision.request.kind.marker}"

    /**
     * Appends the state, bound as 1 or 0, and the reason after the receipt's own text.
     */
    @JvmStatic
    fun receipt(
        receipt: AutoCommitReceipt,
        state: AutoRequestState,
        reason: String,
    ): String =
        "AUTO_COMMIT_RECEIPT ${receipt.text} state=${state.marker} " +
            "bound=${if (receipt.bound) 1 else 0} reason=${reason.ifEmpty { "-" }}"
}
