package com.soltanex

/**
 * Maps a start leg's external verdicts to its HevStartOutcome.
 *
 * All members are pure mappers; nothing here touches global state.
 */
object HevStartOutcomePolicy {
    /** `superseded` maps to SUPERSEDED, any other reason to CANCELLED. */
    @JvmStatic
    fun ofCancellation(reason: String): HevStartOutcome =
        if (reason == "superseded") HevStartOutcome.SUPERSEDED else HevStartOutcome.CANCELLED

    /**
     * Exhaustive when over ClaimResult, so a new constant will not compile until it is mapped
     * here; STALE counts as superseded, not cancelled.
     */
    @JvmStatic
    fun ofClaim(claim: ClaimResult): HevStartOutcome = when (claim) {
        ClaimResult.GRANTED -> HevStartOutcome.READY
        ClaimResult.DUPLICATE -> HevStartOutcome.DUPLICATE
        ClaimResult.DEFERRED -> HevStartOutcome.DEFERRED
        ClaimResult.STALE -> HevStartOutcome.SUPERSEDED
    }

    /**
     * True for both outcomes ofCancellation can return; every other outcome gives false.
     */
    @JvmStatic
    fun cancelled(outcome: HevStartOutcome): Boolean =
        outcome == HevStartOutcome.CANCELLED || outcome == HevStartOutcome.SUPERSEDED

    /** `HEV_LEG_OUTCOME outcome=<name> blame=0|1 recovery=0|1
     *  runtime_generation=<gen> recovery_episode=<ep>` */
    @JvmStatic
    fun marker(outcome: HevStartOutcome, generation: Long, episode: Long): String =
        "HEV_LEG_OUTCOME outcome=${outcome.marker} blame=${if (outcome.blamesCandidate) 1 else 0} " +
            "recovery=${if (outcome.spawnsRecovery) 1 else 0} " +
            "runtime_generation=$generation recovery_episode=$episode"
}
