/*
 * Classifies a dispatch attempt by pairing whether the caller keeps ownership of the continuation
 * with the abort outcome to report, and translates an advance-policy decision into one of these
 * results.
 */
package com.soltanex

/**
 * Classified outcome of a cascade dispatch.
 *
 * The caller owns continuation only when [ownsContinuation] is `true`.
 */
enum class CascadeDispatchResult(
    val ownsContinuation: Boolean,
    val abortOutcome: AbortOutcome
) {
    STARTED(true, AbortOutcome.DUPLICATE),
    ALREADY_RUNNING(true, AbortOutcome.DUPLICATE),
    USER_OFF(false, AbortOutcome.CANCELLED),
    STALE(false, AbortOutcome.SUPERSEDED),
    HELD(false, AbortOutcome.DEFERRED),
    OWNER_REPORTED(false, AbortOutcome.FAILED),
    MANUAL_TERMINAL(false, AbortOutcome.FAILED);

    companion object {
        @JvmStatic
        fun of(decision: CascadeAdvancePolicy.Decision): CascadeDispatchResult = when (decision) {
            // Only ADVANCE maps to a result that owns continuation; every skip, owner-report or
            // terminal decision yields false.
            CascadeAdvancePolicy.Decision.ADVANCE -> STARTED
            CascadeAdvancePolicy.Decision.SKIP_USER_OFF -> USER_OFF
            CascadeAdvancePolicy.Decision.SKIP_STALE -> STALE
            CascadeAdvancePolicy.Decision.REPORT_TO_OWNER -> OWNER_REPORTED
            CascadeAdvancePolicy.Decision.TERMINAL_MANUAL -> MANUAL_TERMINAL
        }
    }
}
