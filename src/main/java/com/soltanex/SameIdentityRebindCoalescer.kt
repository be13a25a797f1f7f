package com.soltanex

/**
 * Debounces KEEP_LIVE (relink-in-place) keeps for the SAME underlying identity.
 *
 * After a successful KEEP_LIVE for generation G, further events for the SAME G inside [windowMs]
 * coalesce. A different generation is never coalesced.
 */
class SameIdentityRebindCoalescer(private val windowMs: Long = SameIdentityRebindPolicy.KEEP_LIVE_COALESCE_MS) {
    private var keptAtMs: Long = 0L
    /**
     * -1 means no keep is recorded. The >= 0 check in coalesces means a negative generation never
     * coalesces.
     */
    private var keptGeneration: Long = -1L

    /** True → caller should skip the rearm. No recorded keep, a different generation, or window elapsed → false. */
    @Synchronized
    fun coalesces(nowMs: Long, generation: Long): Boolean =
        keptGeneration >= 0L && generation == keptGeneration && nowMs - keptAtMs < windowMs

    /** Record a successful KEEP_LIVE rearm; later identical events for this generation coalesce for [windowMs]. */
    @Synchronized
    fun onKeepLive(nowMs: Long, generation: Long) { keptAtMs = nowMs; keptGeneration = generation }

    /** Forget the recorded keep. */
    @Synchronized
    fun reset() { keptAtMs = 0L; keptGeneration = -1L }
}
