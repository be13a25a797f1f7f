package com.soltanex

import kotlin.jvm.JvmStatic

/**
 * Decides KEEP_LIVE vs RECOVER for a same-identity rebind.
 *
 * A runtime is live only when its data plane is structurally present and either the probe
 * succeeded or the event was coalesced.
 */
object SameIdentityRebindPolicy {
    enum class Decision(val marker: String) {
        KEEP_LIVE("keep_live"),
        RECOVER("recover"),
    }

    /**
     * Inputs to the keep/recover decision.
     */
    data class Liveness(
        val structural: Boolean,
        val probeOk: Boolean,
        val probeAttempts: Int,
        val rxDeltaBytes: Long,
        val coalesced: Boolean,
    ) {
        /**
         * Coalescing still needs structural, so a torn-down data plane never counts as live.
         */
        val live: Boolean get() = structural && (coalesced || probeOk)
        /**
         * Order matters here. no_dataplane outranks coalesced, and coalesced outranks ok in the
         * label.
         */
        val probeLabel: String get() = when {
            !structural -> "no_dataplane"
            coalesced -> "coalesced"
            probeOk -> "ok"
            else -> "fail"
        }
        companion object {
            @JvmStatic fun torndown(): Liveness = Liveness(false, false, 0, 0L, false)
            /**
             * No probe ran for a coalesced event, so attempts and rx_delta are zero.
             */
            @JvmStatic fun coalesced(): Liveness = Liveness(true, false, 0, 0L, true)
        }
    }

    const val REASON = "same-identity-rebind"
    const val DATAPLANE_PROBE_TIMEOUT_MS: Int = 4_000
    const val DATAPLANE_PROBE_ATTEMPTS: Int = 2
    const val KEEP_LIVE_COALESCE_MS: Long = 5_000L

    /** Decision from [liveness] alone. */
    @JvmStatic fun decide(liveness: Liveness): Decision =
        if (liveness.live) Decision.KEEP_LIVE else Decision.RECOVER

    /** A live event keeps when the identity is the same or an episode has been committed; otherwise recover. */
    @JvmStatic fun decideForNetEvent(
        committedEpisode: Long,
        sameIdentity: Boolean,
        liveness: Liveness,
    ): Decision = when {
        // Liveness is checked first, so a non-live event always recovers whatever the identity.
        !liveness.live -> Decision.RECOVER
        sameIdentity -> Decision.KEEP_LIVE
        // A different identity keeps only when committedEpisode is zero or more. A negative value
        // recovers.
        committedEpisode >= 0 -> Decision.KEEP_LIVE
        else -> Decision.RECOVER
    }

    @JvmStatic fun budgetMarker(source: String, timeoutMs: Int, liveness: Liveness): String =
        "DATAPLANE_PROBE_BUDGET source=$source timeout_ms=$timeoutMs " +
            "attempts=${liveness.probeAttempts} max_attempts=$DATAPLANE_PROBE_ATTEMPTS probe=${liveness.probeLabel}"

    @JvmStatic fun netEventMarker(
        reason: String,
        committedEpisode: Long,
        liveness: Liveness,
        decision: Decision,
    ): String =
        "NETEVENT_LIVENESS_DECISION reason=$reason committed_generation=$committedEpisode " +
            "probe=${liveness.probeLabel} decision=${decision.marker}"

    @JvmStatic fun marker(
        identity: String?,
        generation: Long,
        liveness: Liveness,
        decision: Decision,
    ): String =
        "SAME_IDENTITY_REBIND_DECISION identity=${identity ?: "none"} generation=$generation " +
            "structural=${if (liveness.structural) 1 else 0} probe=${liveness.probeLabel} " +
            "attempts=${liveness.probeAttempts} rx_delta=${liveness.rxDeltaBytes} decision=${decision.marker}"
}
