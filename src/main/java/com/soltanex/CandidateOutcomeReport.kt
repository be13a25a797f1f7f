package com.soltanex

// Relays its captured values to a MyVpnService lambda body.
class CandidateOutcomeReport(
    private val generation: Long,
    private val key: CandidateKey,
    private val outcome: CandidateOutcome,
    private val detail: String
) : Function0<Any?> {
    /**
     * Passes the captured values on in constructor order and returns the body's result.
     */
    override fun invoke(): Any? = MyVpnService.reportCandidateOutcome(
        generation,
        key,
        outcome,
        detail
    )
}
