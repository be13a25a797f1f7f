package com.soltanex

/**
 * Pure local start-failure classification and outage-blame rules.
 *
 * Local failures are logged and handled, never turned into endpoint blame.
 */
object LocalFailurePolicy {

    /**
     * Matched with startsWith, so a reason may carry detail after the prefix.
     */
    @JvmField
    val FATAL_REASON_PREFIXES = listOf(
        "INVALID_TUN_MTU",
        "CONFIG_MISSING",
        "CONFIG_PROFILE_QUARANTINED",
        "MANUAL_SELECTION_MISSING"
    )

    /**
     * Matching is case-sensitive, so "vpn permission…" stays RETRYABLE_LOCAL.
     */
    @JvmField
    val PERMISSION_REASON_PREFIXES = listOf(
        "VPN_PERMISSION_REQUIRED",
        "VPN permission"
    )

    /**
     * Classify a local pre-start failure reason. Pure, deterministic;
     * unknown reasons stay `RETRYABLE_LOCAL`.
     */
    @JvmStatic
    fun classify(reason: String): StartFailureClass = when {
        // Exact match only, tested before the prefix lists.
        reason == "CASCADE_EXHAUSTED" ->
            StartFailureClass.CASCADE_EXHAUSTED
        // Permission is tested before fatal, so it wins if a reason ever matches both lists.
        PERMISSION_REASON_PREFIXES.any { reason.startsWith(it) } ->
            StartFailureClass.PERMISSION_WITHDRAWN
        // An empty or unrecognised reason matches no prefix and ends as RETRYABLE_LOCAL.
        FATAL_REASON_PREFIXES.any { reason.startsWith(it) } ->
            StartFailureClass.FATAL_LOCAL
        else -> StartFailureClass.RETRYABLE_LOCAL
    }

    /** Off is permitted when not wanted on, on permission withdrawal, or on a fatal local defect. */
    @JvmStatic
    @JvmOverloads
    fun offPermitted(failure: StartFailureClass, wantsOn: Boolean, revoked: Boolean = false): Boolean =
        CascadeExhaustionPolicy.terminal(
            !wantsOn,
            revoked || failure == StartFailureClass.PERMISSION_WITHDRAWN,
            failure == StartFailureClass.FATAL_LOCAL
        )

    /** Hard stop when off is permitted, otherwise hold. */
    @JvmStatic
    @JvmOverloads
    fun action(failure: StartFailureClass, wantsOn: Boolean, revoked: Boolean = false): ExhaustionHoldPolicy.Action =
        if (offPermitted(failure, wantsOn, revoked)) ExhaustionHoldPolicy.Action.HARD_STOP else ExhaustionHoldPolicy.Action.ENTER_HOLD

    /** No local failure ever becomes endpoint blame. */
    @JvmStatic
    fun blamesEndpoint(failure: StartFailureClass): Boolean = false

    /** Single-line diagnostic marker for one local failure. */
    @JvmStatic
    fun marker(failure: StartFailureClass, reason: String, wantsOn: Boolean, action: ExhaustionHoldPolicy.Action): String =
        "LOCAL_FAILURE class=${failure.marker} reason=$reason " +
            "wants_on=${if (wantsOn) 1 else 0} " +
            "action=${if (action == ExhaustionHoldPolicy.Action.ENTER_HOLD) "hold" else "hard_stop"} " +
            "blame=none"
}
