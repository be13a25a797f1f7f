package com.soltanex

/**
 * Rate/episode limiter for cascade-exhaustion config-refresh repair actions.
 *
 * [tryBegin] admits at most ONE repair per episode key and bounds new repairs under a rolling
 * window: an event carrying a NEW episode key may start a repair unless another repair is in
 * flight or the [minIntervalMs] window since the previous start has not elapsed (then it SKIPS).
 * The state transitions are guarded so the caller can use it from arbitrary threads.
 *
 * A START returned to the caller means permission: the caller performs one refresh attempt and
 * calls [finish] when it is done.
 */
class ExhaustionConfigRefreshGate(
    private val minIntervalMs: Long = MIN_INTERVAL_MS,
) {
    enum class Decision(val marker: String) {
        START("start"),
        SAME_EPISODE("same_episode"),
        IN_FLIGHT("in_flight"),
        THROTTLED("throttled"),
    }

    private var inFlight = false
    private var everStarted = false
    /**
     * This sentinel means an episode key of Long.MIN_VALUE returns SAME_EPISODE even before any
     * start.
     */
    private var lastEpisode = Long.MIN_VALUE
    private var lastStartMs = 0L

    /**
     * Decide whether an exhaustion event keyed by [episode] may START a config-refresh repair at
     * [nowMs]. A repair starts only for a NEW episode key, when no repair is in flight, and after
     * the spacing window has elapsed since the previous START. Other events SKIP.
     */
    @Synchronized
    fun tryBegin(episode: Long, nowMs: Long): Decision = when {
        // Same-episode is checked before in-flight, so a repeat of the running episode reports
        // SAME_EPISODE.
        episode == lastEpisode -> Decision.SAME_EPISODE
        inFlight -> Decision.IN_FLIGHT
        // everStarted skips the window on the first call. If the clock goes backwards (nowMs <
        // lastStartMs), the event is not throttled. Example: a start at 100_000 with the 60_000
        // default throttles new episodes until 160_000.
        everStarted && nowMs >= lastStartMs && nowMs - lastStartMs < minIntervalMs -> Decision.THROTTLED
        else -> {
            // Only a START records the episode, so an episode skipped as IN_FLIGHT or THROTTLED
            // can still start later.
            lastEpisode = episode
            lastStartMs = nowMs
            everStarted = true
            inFlight = true
            Decision.START
        }
    }

    /** Marks the single allowed refresh attempt complete so the next new-episode event may retry. */
    @Synchronized
    fun finish() {
        // lastEpisode and lastStartMs are kept, so after finish the same episode stays
        // SAME_EPISODE and the spacing window still applies.
        inFlight = false
    }

    @Synchronized
    fun isInFlight(): Boolean = inFlight

    /** Marker line for a SKIPped event. */
    fun skipMarker(episode: Long, decision: Decision): String =
        "EXHAUST_CONFIG_REFRESH episode=$episode action=skip reason=${decision.marker}"

    companion object {
        const val MIN_INTERVAL_MS = 60_000L
        const val RETRY_WAIT_MS = 8_000L
    }
}
