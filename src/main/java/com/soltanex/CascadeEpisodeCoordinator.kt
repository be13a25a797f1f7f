package com.soltanex

import java.util.concurrent.atomic.AtomicLong

/**
 * Serializes cascade episode allocation and joins requests for the already-live
 * attempt instead of advancing it.
 */
internal class CascadeEpisodeCoordinator(
    private val ownership: CascadeAttemptOwnership,
    private val registry: AutoCascadeOwner
) {
    @Volatile
    private var episode: Long = 0L

    private val serial = AtomicLong()

    /** Episode whose fallback step was last claimed; -1 when none. */
    @Volatile
    private var fallbackTried: Long = -1L

    /** Fallback steps still allowed for [fallbackTried]. */
    @Volatile
    private var fallbackRemaining: Int = 0

    fun currentEpisode(): Long = episode

    /**
     * Admit a start intent against the current or a newly opened episode.
     * A start action while the episode already has a live holder is refused.
     * Always gate on [IntentAdmission.granted], never on the episode alone.
     */
    @JvmOverloads
    @Synchronized
    fun claimForIntent(
        token: String?,
        action: String?,
        generation: Long,
        userAction: Boolean = false
    ): IntentAdmission {
        // With no expected owner, any live holder is joined rather than replaced.
        val allocated = allocateOrJoin(expected = null)
        val requested = CascadeAttemptOwnership.parse(token)
        val held = ownership.liveHolderOf(allocated)
        val startAction = action == "com.soltanex.START_VPN"
        // A start action on an episode with a live holder keeps that holder instead of asking
        // ownership to admit one.
        val selfHeal = startAction && held != null
        val admitted = if (selfHeal) held else ownership.onStartIntent(token, action, allocated)

        val cascadeStart = CascadeAttemptOwnership.isCascadeStartAction(action)
        val denied = cascadeStart && when {
            selfHeal -> true
            !ownership.isLive(allocated) -> true
            requested != null && admitted != requested -> true
            else -> false
        }

        // Checked in this order, so a live-episode refusal reports episode_live even for a user
        // action.
        val reason = when {
            selfHeal -> "episode_live"
            userAction && !denied -> "user_action"
            !denied -> "granted"
            requested != null && admitted != requested -> "owner_refused"
            else -> "stale_or_settled"
        }

        // Denied intents get no token, so the sequence advances only on grants.
        val grantedToken = if (denied) null else AutoEpisodeToken(
            owner = admitted,
            episode = allocated,
            generation = generation,
            serial = serial.incrementAndGet()
        )

        return IntentAdmission(
            granted = !denied,
            episode = allocated,
            owner = admitted,
            token = grantedToken,
            reason = reason
        )
    }

    /**
     * Join the live episode for a service-owned entry, or open a new one when
     * another owner holds it or the current one is settled.
     */
    @Synchronized
    fun claimForService(source: String): Long {
        val allocated = allocateOrJoin(expected = CascadeOwner.SERVICE)
        ownership.onServiceLoopEntry(source, allocated)
        return allocated
    }

    /** Always open a new episode for a service-owned entry. */
    @Synchronized
    fun claimNewForService(source: String): Long {
        val allocated = openNewEpisode()
        ownership.onServiceLoopEntry(source, allocated)
        return allocated
    }

    /** Consume the right to advance this episode through fallback. */
    @Synchronized
    fun claimFallbackStep(candidate: Long): Boolean {
        // The first claim for an episode always succeeds; later ones need a positive
        // noteFallbackRemaining and each clears it, e.g. claim(5) true, note(5, 3), claim(5) true,
        // claim(5) false.
        if (fallbackTried != candidate) {
            fallbackTried = candidate
            fallbackRemaining = 0
            return true
        }
        if (fallbackRemaining <= 0) return false
        fallbackRemaining = 0
        return true
    }

    /** Record how many fallback steps remain for the claimed episode. */
    @Synchronized
    fun noteFallbackRemaining(candidate: Long, remaining: Int) {
        // Notes for any episode other than the last claimed are dropped.
        if (fallbackTried != candidate) return
        fallbackRemaining = if (remaining > 0) remaining else 0
    }

    /** Re-open the registry generation for the current episode, if any. */
    @Synchronized
    fun openCurrentRegistry(): Long {
        if (episode > 0L) registry.beginGeneration(episode)
        return episode
    }

    private fun allocateOrJoin(expected: CascadeOwner?): Long {
        val current = episode
        val held = ownership.liveHolderOf(current)
        if (held != null) {
            // Another owner's live hold is never taken over; a fresh episode is opened instead.
            return if (expected != null && held != expected) openNewEpisode() else current
        }
        if (!ownership.isSettled(current)) {
            registry.beginGeneration(current)
            return current
        }
        return openNewEpisode()
    }

    private fun openNewEpisode(): Long {
        // Numbering stays above any settled episode: episode 3 with settled 5 opens 6.
        val next = maxOf(episode, ownership.settledEpisode()) + 1L
        episode = next
        registry.beginGeneration(next)
        fallbackTried = -1L
        fallbackRemaining = 0
        return next
    }
}
