package com.soltanex

/**
 * Single source of truth for the dispatch-phase waiting-physical decisions and
 * marker wording. Pure, Android-free helpers.
 *
 * Physical unavailability is NOT server blame, and the only exits from the hold
 * state are a physical recovery or an explicit stop/revoke.
 */
object WaitingPhysicalPolicy {
    /** Reason prefix that authorises a dispatch from power(on,waiting) after recovery. */
    const val RECOVERY_DISPATCH_REASON = "physical-recovered"

    // WAITING_PHYSICAL_DISPATCH_REFUSED stage=<s> reason=<r> episode=<n> wants_on=<0|1> effect=drop
    @JvmStatic
    fun dispatchRefusedMarker(
        stage: String,
        reason: String,
        episode: Long,
        wantsOn: Boolean,
    ): String =
        "WAITING_PHYSICAL_DISPATCH_REFUSED stage=$stage reason=$reason " +
            "episode=$episode wants_on=${if (wantsOn) 1 else 0} effect=drop"

    /**
     * A dispatch is allowed only when the route is not held, or the caller holds a
     * reserved slot for an authorised [RECOVERY_DISPATCH_REASON] recovery.
     */
    @JvmStatic
    fun dispatchPermitted(
        holding: Boolean,
        reserved: Boolean,
        reason: String,
    ): Boolean = !holding || (reserved && reason.startsWith(RECOVERY_DISPATCH_REASON))

    /** Only an explicit stop, a revoke or a proven physical recovery leave the waiting-physical state. */
    @JvmStatic
    fun releases(request: HoldRelease): Boolean =
        request == HoldRelease.USER_STOP ||
            request == HoldRelease.ON_REVOKE ||
            request == HoldRelease.PHYSICAL_PROVEN

    /** Any non-releasing request re-evaluates the physical condition. */
    @JvmStatic
    fun requestsRecheck(request: HoldRelease): Boolean = !releases(request)

    /** Waiting-physical requests never authorise server blame. */
    @JvmStatic
    fun authorizesServerBlame(request: HoldRelease): Boolean = false

    // WAITING_PHYSICAL_ENTER episode=<n> generation=<g> verdict=<v> key=<k> physical=<p>
    @JvmStatic
    fun enterMarker(
        episode: Long,
        generation: Long,
        verdict: PhysicalVerdict,
        key: String?,
        physical: String,
    ): String =
        "WAITING_PHYSICAL_ENTER episode=$episode generation=$generation " +
            "verdict=${verdict.marker} key=${key ?: "none"} physical=$physical"

    // WAITING_PHYSICAL_STILL episode=<n> generation=<g> verdict=<v> waited_ms=<ms>
    //   physical=<p> source=<s>
    @JvmStatic
    fun stillMarker(
        episode: Long,
        generation: Long,
        verdict: PhysicalVerdict,
        waitedMs: Long,
        physical: String,
        source: String,
    ): String =
        "WAITING_PHYSICAL_STILL episode=$episode generation=$generation " +
            "verdict=${verdict.marker} waited_ms=$waitedMs physical=$physical " +
            "source=$source"

    // WAITING_PHYSICAL_STILL episode=<n> request=<r> action=hold wants_on=<0|1>
    @JvmStatic
    fun heldMarker(
        request: HoldRelease,
        episode: Long,
        wantsOn: Boolean,
    ): String =
        "WAITING_PHYSICAL_STILL episode=$episode request=${request.marker} " +
            "action=hold wants_on=${if (wantsOn) 1 else 0}"
}
