package com.soltanex

/**
 * Pure decisions for the Hysteria handover boundary.
 */
object HandoverPolicy {
    /**
     * Matched exactly and case-sensitively by defersRefusedReconnect.
     */
    const val CLEANUP_READY_REASON = "hysteria-cleanup-ready"
    const val CLEANUP_READY_SOURCE = "hysteria_cleanup_ready"

    /**
     * Cleanup of a promoted generation is current only while that generation is still
     * current and the replacement does not reuse the same engine.
     */
    @JvmStatic
    fun cleanupIsCurrent(
        promotedGeneration: Long,
        currentGeneration: Long,
        replacementUsesSameEngine: Boolean,
    ): Boolean = promotedGeneration == currentGeneration && !replacementUsesSameEngine

    /** True when a refused reconnect carries [CLEANUP_READY_REASON] and is deferred. */
    @JvmStatic
    fun defersRefusedReconnect(reason: String): Boolean = reason == CLEANUP_READY_REASON

    /** True for a direct Wi-Fi <-> cellular switch. */
    @JvmStatic
    fun isClearTransportSwitch(
        from: PhysicalNetworkInfo.Transport,
        to: PhysicalNetworkInfo.Transport,
    ): Boolean =
        (from == PhysicalNetworkInfo.Transport.WIFI && to == PhysicalNetworkInfo.Transport.CELLULAR) ||
            (from == PhysicalNetworkInfo.Transport.CELLULAR && to == PhysicalNetworkInfo.Transport.WIFI)

    /** Outcome of resuming a deferred reconnect. */
    enum class DeferredReconnect(val marker: String) {
        RESUME("resume"),
        SKIP_USER_OFF("user_off"),
        SKIP_NOT_WIFI("not_wifi"),
        SKIP_SUPERSEDED("superseded"),
        SKIP_SETTLED("settled"),
    }

    /**
     * Decide whether a reconnect deferred by [CLEANUP_READY_REASON] may resume.
     */
    @JvmStatic
    @JvmOverloads
    fun resumeDeferredReconnect(
        retryFromEpisode: Long?,
        currentEpisode: Long,
        userWantsOn: Boolean,
        transport: PhysicalNetworkInfo.Transport,
        committedChanged: Boolean = false,
    ): DeferredReconnect = when {
        // Branches are tried in order, so user-off outranks every other skip reason.
        !userWantsOn -> DeferredReconnect.SKIP_USER_OFF
        // Any non-Wi-Fi transport skips, including cellular.
        transport != PhysicalNetworkInfo.Transport.WIFI ->
            DeferredReconnect.SKIP_NOT_WIFI
        // A null retryFromEpisode never counts as superseded.
        retryFromEpisode != null && retryFromEpisode != currentEpisode ->
            DeferredReconnect.SKIP_SUPERSEDED
        // Checked only after the episode matches. The default false lets Java callers omit it.
        committedChanged -> DeferredReconnect.SKIP_SETTLED
        else -> DeferredReconnect.RESUME
    }

    /**
     * Settled when the committed value changed since parking, or when the value at parking
     * had already reached the retry episode.
     */
    @JvmStatic
    fun continuationSettled(
        retryFromEpisode: Long?,
        committedAtPark: Long,
        committedNow: Long,
    ): Boolean = committedNow != committedAtPark ||
        retryFromEpisode != null && committedAtPark >= retryFromEpisode

}
