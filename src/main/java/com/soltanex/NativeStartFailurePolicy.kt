package com.soltanex

/**
 * Maps a native start's failure evidence to its outcome, so every caller reaches the same
 * decision from the same evidence. Without evidence of an auth refusal it degrades to
 * `CORE_FAILED`.
 */
object NativeStartFailurePolicy {

    /** The HTTP status the log wording carries on a password rejection. */
    const val AUTH_REJECT_STATUS = 404

    // Take the first `HTTP status code: <digits>` and read it as a number rather than
    // string-comparing the whole sentence.
    private val STATUS = Regex("HTTP status code:\\s*(\\d{3})")

    /** The HTTP status carried by [error], or null when the evidence names none. */
    @JvmStatic
    fun statusOf(error: String?): Int? =
        error?.let { STATUS.find(it) }?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Classify a start failure from its error evidence. [error] is the String the native
     * layer returned (or null/empty when it returned none).
     *
     * Auth wording counts as a rejection unless it carries a status other than 404/401/403;
     * a 404/401/403 status counts as a rejection on its own. Anything else is a core failure.
     */
    @JvmStatic
    fun classify(error: String?): NativeStartFailure {
        // Null or empty evidence means the native layer returned no error, so it is not a failure.
        if (error.isNullOrEmpty()) return NativeStartFailure.NONE
        val lower = error.lowercase()
        // Only the first match counts; "HTTP status code: 403" yields 403.
        val status = statusOf(error)
        // 404 is grouped with 401/403 because the log wording carries 404 on a password rejection.
        val refused = status == AUTH_REJECT_STATUS ||
            status == 401 || status == 403
        val authWorded = lower.contains("authentication") ||
            lower.contains("auth error") ||
            lower.contains("unauthorized")
        // Auth wording with no status, or with a refusal status.
        if (authWorded && (status == null || refused)) return NativeStartFailure.AUTH_REJECTED
        // A refusal status without auth wording.
        if (refused) return NativeStartFailure.AUTH_REJECTED
        return NativeStartFailure.CORE_FAILED
    }

    /** The outcome a classified failure resolves to for the owning candidate. */
    @JvmStatic
    fun outcome(failure: NativeStartFailure): CandidateOutcome = when (failure) {
        NativeStartFailure.AUTH_REJECTED -> CandidateOutcome.AUTH_REJECTED
        NativeStartFailure.STALE -> CandidateOutcome.STALE
        NativeStartFailure.CANCELLED -> CandidateOutcome.CANCELLED
        // No failure means the candidate is ready; INVALID_ENDPOINT, MISSING_CREDENTIAL,
        // WARM_GATE_REFUSED and CORE_FAILED all become START_FAILED.
        NativeStartFailure.NONE -> CandidateOutcome.READY
        else -> CandidateOutcome.START_FAILED
    }

    /** Only [AUTH_REJECTED] spends the refresh. */
    @JvmStatic
    fun spendsRefresh(failure: NativeStartFailure): Boolean =
        failure == NativeStartFailure.AUTH_REJECTED

    /** The transition stage attributed to a failure, for the marker vocabulary. */
    @JvmStatic
    fun stage(failure: NativeStartFailure): String = when (failure) {
        NativeStartFailure.AUTH_REJECTED -> "hysteria_auth"
        NativeStartFailure.STALE,
        NativeStartFailure.CANCELLED -> "generation"
        NativeStartFailure.INVALID_ENDPOINT -> "endpoint_route"
        NativeStartFailure.MISSING_CREDENTIAL -> "credential"
        NativeStartFailure.WARM_GATE_REFUSED -> "warm_gate"
        else -> "native_start"
    }
}
