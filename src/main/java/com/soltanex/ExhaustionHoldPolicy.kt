package com.soltanex

/**
 * The pure decision core for the cascade-exhaustion hold.
 *
 * An explicit stop is a hard stop, but an unexpected cascade exhaustion while the user wants
 * the VPN on enters a bounded, reason-tagged HOLD. Also builds the marker lines for the stop
 * and hold lifecycle.
 */
object ExhaustionHoldPolicy {
    /** Reason carried by the cascade-exhaustion burst edge. */
    const val EXHAUSTION_REASON = "CASCADE_EXHAUSTED"

    /**
     * Bounded hold-retry delays (5s -> 2m); the array length is the cap on timed
     * attempts.
     */
    @JvmField
    val TIMED_BACKOFF_MS: LongArray = longArrayOf(5_000L, 15_000L, 45_000L, 120_000L)

    /** Hard cap on timed proof attempts per exhaustion generation (4). */
    @JvmStatic
    fun timedAttemptCap(): Int = TIMED_BACKOFF_MS.size

    /** Settle window for one retry proof attempt. */
    const val ATTEMPT_SETTLE_MS = 90_000L

    /** Minimum spacing between event-driven retries. */
    const val MIN_EVENT_SPACING_MS = 5_000L

    /**
     * decide returns ENTER_HOLD only for CASCADE_EXHAUSTED with userWantsOn. Every other origin,
     * or a user who does not want the VPN on, gets HARD_STOP.
     */
    enum class Action { ENTER_HOLD, HARD_STOP }

    /**
     * Pure hold/stop law: an exhausted cascade while the user wants the VPN on enters a
     * bounded hold; every other stop is a hard stop.
     */
    @JvmStatic
    fun decide(origin: StopOrigin, userWantsOn: Boolean): Action =
        if (origin == StopOrigin.CASCADE_EXHAUSTED && userWantsOn) Action.ENTER_HOLD
        else Action.HARD_STOP

    /**
     * Marker lines encode booleans as 1 or 0 so the fields stay numeric.
     */
    private fun flag(b: Boolean) = if (b) 1 else 0

    /** `VPN_STOP_ENTRY source=<origin> wants_on=<0|1> cause=<detail|origin>`. */
    @JvmStatic
    @JvmOverloads
    fun stopEntryMarker(
        origin: StopOrigin,
        userWantsOn: Boolean,
        cause: String = "",
    ) = "VPN_STOP_ENTRY source=${origin.marker} wants_on=${flag(userWantsOn)} cause=${cause.ifEmpty { origin.marker }}"

    /** `HARD_STOP cause=<detail|origin> source=<origin>`. */
    @JvmStatic
    fun hardStopMarker(origin: StopOrigin, cause: String) =
        "HARD_STOP cause=${cause.ifEmpty { origin.marker }} source=${origin.marker}"

    /** `EXHAUST_HOLD_ENTER` marker: attempt cap, reason, wants_on preserved, TUN released. */
    @JvmStatic
    fun holdEnterMarker(generation: Long, reason: String) =
        "EXHAUST_HOLD_ENTER generation=$generation attempt_cap=${timedAttemptCap()} " +
            "reason=$reason wants_on=1 tun=release"

    /** `EXHAUST_HOLD_STATE foreground=.. wakejob=.. netcb=.. tun=..`. */
    @JvmStatic
    fun holdStateMarker(
        foreground: Boolean,
        wakeJob: Boolean,
        netCallback: Boolean,
        tun: Boolean,
    ) = "EXHAUST_HOLD_STATE foreground=${flag(foreground)} wakejob=${flag(wakeJob)} " +
        "netcb=${flag(netCallback)} tun=${flag(tun)}"

    /**
     * `EXHAUST_RETRY attempt=<n> trigger=<marker> generation=<g>`. The attempt number is printed
     * as given and is not checked against timedAttemptCap.
     */
    @JvmStatic
    fun retryMarker(
        attempt: Int,
        trigger: ExhaustionRetryController.Trigger,
        generation: Long,
    ) = "EXHAUST_RETRY attempt=$attempt trigger=${trigger.marker} generation=$generation"

    /** Terminal: the only retry mechanism is now an edge. */
    @JvmStatic
    fun capMarker() = "EXHAUST_CAP action=wait_event"

    /**
     * `EXHAUST_HOLD_EXIT`. The cause is printed verbatim; unlike the stop markers, an empty cause
     * is not replaced by an origin marker.
     */
    @JvmStatic
    fun holdExitMarker(
        cause: String,
        generation: Long,
        attempts: Int,
    ) = "EXHAUST_HOLD_EXIT cause=$cause generation=$generation attempts=$attempts"
}
