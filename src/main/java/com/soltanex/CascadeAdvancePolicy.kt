package com.soltanex

/**
 * Pure decision for what the service should do when a candidate's evidence
 * reaches its terminal outcome.
 *
 *   • no owner (null)                → skip-stale.
 *   • owner that may not advance     → report to owner.
 *   • episode changed since launch   → skip-stale.
 *   • user turned OFF                → skip-user-off.
 *   • manual selection               → terminal-manual.
 *   • otherwise                      → advance.
 *
 * Pure: no Context, no logger, no side effects.
 */
object CascadeAdvancePolicy {
    enum class Decision { ADVANCE, REPORT_TO_OWNER, TERMINAL_MANUAL, SKIP_STALE, SKIP_USER_OFF }

    /** Marker for an owner's terminal verdict; it always reports `advance=0`. */
    @JvmStatic
    fun ownerVerdictMarker(
        owner: CascadeOwner,
        key: String?,
        episode: Long,
        reason: String,
    ): String = "AUTO_OWNER_VERDICT owner=${owner.token} key=${key ?: "none"} " +
        "generation=$episode reason=$reason advance=0"

    /** Terminal reason for a failed manual candidate. */
    @JvmStatic
    fun manualTerminalReason(reason: String): String = "manual_candidate_failed_$reason"

    /**
     * Checks run in order and the first match wins.
     */
    @JvmStatic
    fun decide(
        owner: CascadeOwner?,
        episode: Long,
        currentEpisode: Long,
        userWantsOn: Boolean,
        autoSelect: Boolean,
    ): Decision = when {
        owner == null -> Decision.SKIP_STALE
        // This comes before the episode check, so an owner that may not advance gets its verdict
        // even for an outdated episode.
        !owner.serviceMayAdvance -> Decision.REPORT_TO_OWNER
        // A stale episode is reported before user or mode state, so it never becomes SKIP_USER_OFF
        // or TERMINAL_MANUAL.
        episode != currentEpisode -> Decision.SKIP_STALE
        // User-off takes precedence over manual selection.
        !userWantsOn -> Decision.SKIP_USER_OFF
        !autoSelect -> Decision.TERMINAL_MANUAL
        else -> Decision.ADVANCE
    }
}
