package com.soltanex

/**
 * Monotonic fence for one VPN runtime.
 *
 * Workers check both `wantsOn` and the runtime generation/episode before and after an expensive
 * probe, and again under the runtime lock when committing or retiring.
 */
class RuntimeCommitFence(
    private val runtime: VpnRuntimeState,
    private val currentEpisode: () -> Long,
    private val wantsOn: () -> Boolean,
) {
    data class Probe<T>(val value: T?, val current: Boolean)

    fun current(generation: Long, episode: Long): Boolean =
        wantsOn() && runtime.isCurrent(generation) && currentEpisode() == episode

    /**
     * Run a potentially slow observation without holding the commit lock. A second fence check
     * after the observation rejects workers that were detached while the block ran.
     */
    fun <T> probe(generation: Long, episode: Long, block: () -> T): Probe<T> {
        // A stale caller never runs the block. The value is then null and current is false.
        if (!current(generation, episode)) return Probe(null, false)
        val value = block()
        // current is false when the fence moved while the block ran. The value must then be
        // discarded even if it is non-null.
        return Probe(value, current(generation, episode))
    }

    /** Publish state/resources only after the fence check passes under the runtime lock. */
    fun commit(generation: Long, episode: Long, publish: () -> Boolean): Boolean =
        synchronized(runtime) {
            // The && short-circuit means publish runs only while current. Holding the lock keeps
            // retire from advancing the generation between the check and the publish.
            current(generation, episode) && publish()
        }

    /** Advance the generation only if the caller still owns the latest episode. */
    fun retire(generation: Long, episode: Long, keepTun: Boolean): Long? =
        synchronized(runtime) {
            // null tells the caller it no longer owns the runtime, so only a current owner can
            // start a rebuild.
            if (!current(generation, episode)) null else runtime.beginRebuild(keepTun)
        }
}
