/*
 * Tracks one VPN session under a single lock: a phase, a generation number drawn from the
 * sequence, and which generation owns each of the TUN, UPSTREAM and HEV resources. Start, rebuild,
 * stop and failure each take a fresh generation, so claims tagged with an older number come back
 * STALE. The phases advance through the claims. claimTun moves to TunReady, claimUpstream moves to
 * UpstreamReady, and claimHev or markRunning moves to Running. Shutdown runs beginStop, then
 * releases or drains every resource, then calls finishStopIfDrained with the generation that
 * beginStop issued.
 */
package com.soltanex

class VpnRuntimeState(private val sequence: GenerationSequence = GenerationSequence()) {

    enum class Phase {
        Idle,
        Preparing,
        TunReady,
        UpstreamReady,
        Running,
        Rebuilding,
        Stopping,
        Failed,
    }

    data class Snapshot(
        val phase: Phase,
        val tunActive: Boolean,
        val upstreamActive: Boolean,
        val hevActive: Boolean,
        val acceptingStarts: Boolean,
        val stopping: Boolean,
        val generation: Long
    )

    private var phase = Phase.Idle
    private var generation = sequence.current()
    private var tunOwner: Long? = null
    private var upstreamOwner: Long? = null
    private var hevOwner: Long? = null
    /**
     * setPhase does not update this value. So the stall timer runs from the last start, rebuild,
     * stop or failure, not from the latest claim.
     */
    private var phaseSinceMs: Long = 0

    @Synchronized
    @JvmOverloads
    fun beginStart(nowMs: Long = System.currentTimeMillis()): Boolean {
        // A start is refused while a session is active unless it has stalled. For example,
        // phaseSinceMs 1000 and nowMs 21000 give 20000, which counts as stalled, so the stuck
        // attempt is replaced.
        if (phase !in setOf(Phase.Idle, Phase.Failed) && !startPhaseStalled(nowMs)) return false
        // A new generation makes every pending claim from the superseded attempt return STALE.
        generation = sequence.next()
        phase = Phase.Preparing
        phaseSinceMs = nowMs
        return true
    }

    @Synchronized
    @JvmOverloads
    fun startPhaseStalled(nowMs: Long = System.currentTimeMillis()): Boolean {
        return phase in setOf(
            Phase.Preparing,
            Phase.TunReady,
            Phase.UpstreamReady,
            Phase.Rebuilding
        ) && nowMs - phaseSinceMs >= STALE_START_MS
    }

    @Synchronized
    fun currentGeneration(): Long = generation

    @Synchronized
    fun isCurrent(candidate: Long): Boolean {
        // This applies the same rule as canClaim, exposed so callers can check before doing work.
        return candidate == generation && phase !in setOf(Phase.Idle, Phase.Stopping, Phase.Failed)
    }

    @Synchronized
    fun ownerOf(resource: RuntimeResource): Long? = when (resource) {
        RuntimeResource.TUN -> tunOwner
        RuntimeResource.UPSTREAM -> upstreamOwner
        RuntimeResource.HEV -> hevOwner
    }

    @Synchronized
    @JvmOverloads
    fun claimTun(candidate: Long = generation): ClaimResult {
        val result = evaluateClaim(tunOwner, candidate)
        if (result == ClaimResult.GRANTED) {
            tunOwner = candidate
            // During a rebuild the phase stays Rebuilding, because handOffUpstream only works in
            // that phase.
            if (phase != Phase.Rebuilding) setPhase(Phase.TunReady)
        }
        return result
    }

    @Synchronized
    @JvmOverloads
    fun releaseTun(candidate: Long = generation): Boolean {
        // Only the exact owning generation can release. Any other caller gets false and the state
        // is left unchanged.
        if (tunOwner == null || tunOwner != candidate) return false
        tunOwner = null
        return true
    }

    @Synchronized
    @JvmOverloads
    fun claimUpstream(candidate: Long = generation): ClaimResult {
        val result = evaluateClaim(upstreamOwner, candidate)
        if (result == ClaimResult.GRANTED) {
            upstreamOwner = candidate
            setPhase(Phase.UpstreamReady)
        }
        return result
    }

    @Synchronized
    @JvmOverloads
    fun releaseUpstream(candidate: Long = generation): Boolean {
        if (upstreamOwner == null || upstreamOwner != candidate) return false
        upstreamOwner = null
        return true
    }

    @Synchronized
    fun handOffUpstream(expectedOwner: Long?, candidate: Long): UpstreamHandoff {
        val actualOwner = upstreamOwner
        val result = when {
            // This is checked before staleness, so repeating a finished handoff reports DUPLICATE
            // even after the generation has moved on.
            actualOwner == candidate -> HandoffResult.DUPLICATE
            !canClaim(candidate) || phase != Phase.Rebuilding -> HandoffResult.STALE
            actualOwner == null -> HandoffResult.NO_OWNER
            // The caller must name the actual current owner. A null or outdated expectation yields
            // OWNER_MISMATCH, and the returned actualOwner shows who really holds it.
            expectedOwner != null && actualOwner == expectedOwner -> HandoffResult.TRANSFERRED
            else -> HandoffResult.OWNER_MISMATCH
        }
        if (result == HandoffResult.TRANSFERRED) {
            upstreamOwner = candidate
            setPhase(Phase.UpstreamReady)
        }
        return UpstreamHandoff(result, actualOwner)
    }

    @Synchronized
    @JvmOverloads
    fun claimHev(candidate: Long = generation): ClaimResult {
        val result = evaluateClaim(hevOwner, candidate)
        if (result == ClaimResult.GRANTED) {
            hevOwner = candidate
            // Running is set here only if TUN and UPSTREAM are both already owned. Otherwise
            // markRunning can set it later.
            if (tunOwner != null && upstreamOwner != null) setPhase(Phase.Running)
        }
        return result
    }

    @Synchronized
    @JvmOverloads
    fun releaseHev(candidate: Long = generation): Boolean {
        if (hevOwner == null || hevOwner != candidate) return false
        hevOwner = null
        return true
    }

    @Synchronized
    fun releaseDrained(resource: RuntimeResource): Long? {
        // Releasing a drained resource ignores generations and returns the previous owner, or null
        // if there was none.
        val previous = ownerOf(resource)
        when (resource) {
            RuntimeResource.TUN -> tunOwner = null
            RuntimeResource.UPSTREAM -> upstreamOwner = null
            RuntimeResource.HEV -> hevOwner = null
        }
        return previous
    }

    /**
     * 在状态锁内把仍由 [candidate] 拥有的资源发布到其他线程可见的引用。
     */
    @Synchronized
    fun commitOwned(resource: RuntimeResource, candidate: Long, publish: Runnable): Boolean {
        // publish runs while the lock is held, so ownership and generation cannot change between
        // this check and publication.
        if (!canClaim(candidate) || ownerOf(resource) != candidate) return false
        publish.run()
        return true
    }

    @Synchronized
    fun markRunning(candidate: Long): Boolean {
        // TUN may be owned by any generation, for example one kept across a rebuild. UPSTREAM and
        // HEV must belong to this candidate.
        if (!canClaim(candidate) || tunOwner == null || upstreamOwner != candidate || hevOwner != candidate) {
            return false
        }
        setPhase(Phase.Running)
        return true
    }

    @Synchronized
    @JvmOverloads
    fun beginRebuild(keepTun: Boolean, nowMs: Long = System.currentTimeMillis()): Long {
        // With no active session, no generation is issued and the unchanged current number is
        // returned.
        if (phase in setOf(Phase.Idle, Phase.Stopping, Phase.Failed)) return generation
        generation = sequence.next()
        phase = Phase.Rebuilding
        phaseSinceMs = nowMs
        if (keepTun) {
            // Keeping the TUN re-tags it with the new generation, so a later claimTun returns
            // DUPLICATE instead of DEFERRED.
            if (tunOwner != null) tunOwner = generation
        } else {
            tunOwner = null
        }
        return generation
    }

    @Synchronized
    @JvmOverloads
    fun beginStop(nowMs: Long = System.currentTimeMillis()): Boolean {
        if (phase == Phase.Stopping) return false
        // Idle with nothing owned is already stopped. Failed, or Idle with leftover owners, still
        // proceeds so those resources can be drained.
        if (phase == Phase.Idle && !hasResources()) return false
        generation = sequence.next()
        phase = Phase.Stopping
        phaseSinceMs = nowMs
        return true
    }

    @Synchronized
    @JvmOverloads
    fun failStart(candidate: Long = generation, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Only the current generation may fail the start, so a late failure from a superseded
        // attempt is ignored.
        if (candidate != generation || phase in setOf(Phase.Idle, Phase.Stopping)) return false
        generation = sequence.next()
        phase = Phase.Failed
        phaseSinceMs = nowMs
        return true
    }

    @Synchronized
    fun finishStopIfDrained(stopGeneration: Long, publish: Runnable): Boolean {
        // A later start or rebuild changes the generation and turns this call into a no-op, as
        // does any resource still owned. Idle is accepted, so repeating the call reruns publish.
        if (generation != stopGeneration || hasResources() || phase !in setOf(Phase.Stopping, Phase.Idle)) return false
        phase = Phase.Idle
        phaseSinceMs = System.currentTimeMillis()
        publish.run()
        return true
    }

    @Synchronized
    @JvmOverloads
    fun finishStop(nowMs: Long = System.currentTimeMillis()) {
        // Clears everything regardless of generation and issues no new generation.
        tunOwner = null
        upstreamOwner = null
        hevOwner = null
        phase = Phase.Idle
        phaseSinceMs = nowMs
    }

    /**
     * acceptingStarts is true in exactly the phases where canClaim would accept the current
     * generation.
     */
    @Synchronized
    fun snapshot(): Snapshot = Snapshot(
        phase = phase,
        tunActive = tunOwner != null,
        upstreamActive = upstreamOwner != null,
        hevActive = hevOwner != null,
        acceptingStarts = phase !in setOf(Phase.Idle, Phase.Stopping, Phase.Failed),
        stopping = phase == Phase.Stopping,
        generation = generation
    )

    private fun evaluateClaim(owner: Long?, candidate: Long): ClaimResult {
        return when {
            // Order matters: an existing owner repeating its claim gets DUPLICATE, a stale
            // candidate gets STALE, and a valid candidate blocked by another owner gets DEFERRED.
            owner == candidate -> ClaimResult.DUPLICATE
            !canClaim(candidate) -> ClaimResult.STALE
            owner != null -> ClaimResult.DEFERRED
            else -> ClaimResult.GRANTED
        }
    }

    private fun setPhase(next: Phase) {
        phase = next
    }

    private fun canClaim(candidate: Long): Boolean =
        candidate == generation && phase !in setOf(Phase.Idle, Phase.Stopping, Phase.Failed)

    private fun hasResources(): Boolean = tunOwner != null || upstreamOwner != null || hevOwner != null

    companion object {
        /**
         * This is the stall limit in milliseconds, 20 seconds.
         */
        const val STALE_START_MS = 20_000L
    }
}
