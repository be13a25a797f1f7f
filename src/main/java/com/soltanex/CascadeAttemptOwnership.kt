/*
 * Tracks which CascadeOwner holds the current generation, whether that hold is live, and the
 * highest settled generation, all under the object's monitor. Start intents and service loop
 * entries go through claim, which refuses generations at or below settled or below the held one.
 * Release ends the live hold and raises settled, so late callbacks for that generation are
 * refused. Each accepted change, refusal and release is emitted as a marker line through the sink.
 */
package com.soltanex

import java.util.Locale

/**
 * Single serialized owner/generation authority for control-plane entries.
 *
 * Older generations are refused. Released generations remain fenced: a late
 * callback must not reopen ownership and create an unpaired AUTO_OWNER.
 */
class CascadeAttemptOwnership @JvmOverloads constructor(
    initial: CascadeOwner = CascadeOwner.SERVICE,
    private val sink: MarkerSink = MarkerSink { VpnLogger.i(it) },
) {
    // An immutable snapshot of the four fields, taken under the lock.
    data class Claim(val owner: CascadeOwner, val episode: Long, val live: Boolean, val settled: Long)

    @Volatile private var owner = initial
    // Only rises, and only inside claim.
    @Volatile private var episode = 0L
    @Volatile private var live = false
    // Only rises, and only inside release.
    @Volatile private var settled = 0L

    @Synchronized
    fun current(): CascadeOwner = owner
    @Synchronized
    fun ownedEpisode(): Long = episode
    @Synchronized
    fun serviceMayAdvance(): Boolean = owner.serviceMayAdvance
    @Synchronized
    fun isLive(candidate: Long): Boolean = live && candidate == episode
    @Synchronized
    fun heldLiveBy(by: CascadeOwner): Boolean = live && owner == by
    @Synchronized
    fun liveHolderOf(candidate: Long): CascadeOwner? = owner.takeIf { isLive(candidate) }
    @Synchronized
    fun claimSnapshot(): Claim = Claim(owner, episode, live, settled)
    @Synchronized
    fun isSettled(candidate: Long): Boolean = candidate <= settled
    @Synchronized
    fun settledEpisode(): Long = settled

    /** @return effective held owner (a refused intent keeps the current holder). */
    @Synchronized
    fun onStartIntent(token: String?, action: String?, candidate: Long): CascadeOwner {
        // A null or non-cascade action leaves ownership untouched and returns the current holder.
        if (action !in CASCADE_START_ACTIONS) return owner
        // An unknown or missing token falls back to the current owner, so it can never switch the
        // holder.
        val declared = parse(token) ?: owner
        // Only a different owner aimed at the held live generation is refused here; any other case
        // goes to claim, which applies the settled and stale checks.
        if (declared != owner && isLive(candidate)) {
            sink.emit(
                "AUTO_OWNER_REFUSED owner=${declared.token} holder=${owner.token} " +
                    "generation=$candidate source=intent action=${action ?: "none"}",
            )
            return owner
        }
        return claim(declared, candidate, "source=intent action=${action ?: "none"}")
    }

    /** A service loop entry claims the given generation for SERVICE. */
    @Synchronized fun onServiceLoopEntry(source: String, candidate: Long): CascadeOwner =
        claim(CascadeOwner.SERVICE, candidate, "source=$source")

    @Synchronized fun release(candidate: Long, reason: String) {
        // A generation newer than the held one also releases, and it settles the held episode, not
        // the candidate.
        if (!live || candidate < this.episode) return
        live = false
        // For example, releasing held episode 5 sets settled to 5, so a later claim of 5 is
        // refused while 6 may claim.
        if (this.episode > settled) settled = this.episode
        sink.emit("AUTO_OWNER_RELEASE owner=${owner.token} generation=$candidate reason=$reason")
    }

    /** Releases only when the given generation is still live. */
    @Synchronized fun releaseIfLive(candidate: Long, reason: String): Boolean {
        // Unlike release, this requires an exact match with the held generation.
        if (!isLive(candidate)) return false
        release(candidate, reason)
        return true
    }

    private fun claim(declared: CascadeOwner, candidate: Long, provenance: String): CascadeOwner {
        // The settled check runs before the stale check. With settled=4 and episode=6, candidate 4
        // is refused as settled, 5 as stale, and 6 or 7 is accepted.
        if (candidate <= settled) {
            sink.emit(
                "AUTO_OWNER_REFUSED owner=${declared.token} holder=${owner.token} " +
                    "generation=$candidate settled=$settled reason=settled $provenance",
            )
            return owner
        }
        if (candidate < this.episode) {
            sink.emit(
                "AUTO_OWNER_REFUSED owner=${declared.token} holder=${owner.token} " +
                    "generation=$candidate held=${this.episode} reason=stale $provenance",
            )
            return owner
        }
        // Re-claiming the same live owner and generation changes nothing and emits no marker.
        if (declared != owner || candidate != this.episode || !live) {
            sink.emit("AUTO_OWNER owner=${declared.token} generation=$candidate $provenance")
        }
        owner = declared
        // The held episode never moves backwards, even when the same generation is re-claimed.
        if (candidate > this.episode) this.episode = candidate
        live = true
        return declared
    }

    companion object {
        private val CASCADE_START_ACTIONS = setOf(
            "com.soltanex.START_VPN",
            "com.soltanex.START_XRAY",
            "com.soltanex.START_HEV",
            "com.soltanex.START_SUBMARINE_XRAY",
            "com.soltanex.START_NEW_SUBMARINE_XRAY",
        )
        @JvmStatic
        fun isCascadeStartAction(action: String?): Boolean = action in CASCADE_START_ACTIONS
        @JvmStatic
        fun parse(token: String?): CascadeOwner? = when (token?.lowercase(Locale.ROOT)) {
            CascadeOwner.ACTIVITY.token -> CascadeOwner.ACTIVITY
            CascadeOwner.SERVICE.token -> CascadeOwner.SERVICE
            else -> null
        }
    }
}
