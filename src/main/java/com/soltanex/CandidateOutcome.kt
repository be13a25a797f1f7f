package com.soltanex

enum class CandidateOutcome {
    READY,
    AUTH_REJECTED,
    START_FAILED,
    SOCKS_TIMEOUT,
    PROBE_FAILED,
    DEADLINE_EXHAUSTED,
    STALE,
    CANCELLED;
    /**
     * DEADLINE_EXHAUSTED, STALE and CANCELLED end a candidate without marking it bad.
     */
    val marksBad: Boolean get() = this == AUTH_REJECTED || this == START_FAILED || this == SOCKS_TIMEOUT || this == PROBE_FAILED
    /** True for every bad verdict and for an exhausted deadline. */
    val endsEpisodeTurn: Boolean get() = marksBad || this == DEADLINE_EXHAUSTED
    val terminalForCandidate: Boolean get() = this != READY
}
