/*
 * Settles an aborted connection attempt while holding the runtime lock: it releases episode
 * ownership, then picks the follow-up action.
 */
package com.soltanex

class AbortSettlement(
    private val runtime: VpnRuntimeState,
    private val ownership: CascadeAttemptOwnership,
    private val progress: VpnProgressState,
) {
    enum class Action { FAILED, RETRYING, RELEASED, KEEP_PLANE, STALE, DUPLICATE }

    fun settle(
        generation: Long,
        episode: Long,
        outcome: AbortOutcome,
        reason: String,
        wantsOn: () -> Boolean,
        currentEpisode: () -> Long,
        planePresent: () -> Boolean,
    ): Action = synchronized(runtime) {
        // DUPLICATE returns before releaseIfLive is called, so ownership is left as it is.
        if (outcome == AbortOutcome.DUPLICATE) return@synchronized Action.DUPLICATE
        val current = runtime.isCurrent(generation) && episode == currentEpisode()
        // If releaseIfLive refuses, the result is STALE and no progress is written.
        if (!ownership.releaseIfLive(episode, reason)) return@synchronized Action.STALE
        // A stale generation or episode, a false wantsOn, or SUPERSEDED ends in release alone; for
        // example, CANCELLED with no plane sets RETRYING.
        if (!current || !wantsOn() || outcome == AbortOutcome.SUPERSEDED) Action.RELEASED
        else if (planePresent()) Action.KEEP_PLANE
        else if (outcome == AbortOutcome.FAILED) {
            progress.set(episode, ConnectionProgress.FAILED, reason)
            Action.FAILED
        } else {
            progress.set(episode, ConnectionProgress.RETRYING, reason)
            Action.RETRYING
        }
    }
}
