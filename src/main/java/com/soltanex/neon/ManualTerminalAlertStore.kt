package com.soltanex.neon

import java.util.concurrent.atomic.AtomicReference
import kotlin.ranges.coerceAtLeast

/**
 * State for the manual-terminal alert: one pending receipt, the user-intent episode and the
 * per-server streak.
 *
 * The caller passes the current selected-server uid and manual-vs-auto mode on every
 * [canShowNow] read; the store does not remember them across calls. Every receipt change is
 * published to the [ManualTerminalSink] and logged as a marker line.
 */
class ManualTerminalAlertStore(
    private val clock: ManualTerminalClock,
    private val log: ManualTerminalLog,
    private val sink: ManualTerminalSink,
) {
    private val lock = Any()
    /**
     * Atomic so that pending and canShowNow can read without taking the lock; every write goes
     * through publish under the lock.
     */
    private val state = AtomicReference<ManualTerminalReceipt?>(null)
    private var episode = 0L
    private var streakUid = ""
    private var streak = 0
    /**
     * -1 can never match an episode, because episodes start at 0 and only grow.
     */
    private var streakEpisode = -1L

    /**
     * Read-only view of the pending receipt. Not gated by mode or selection; use [canShowNow] to
     * check it against the current selection and mode.
     */
    val pending: ManualTerminalReceipt? get() = state.get()

    /** The current user-intent epoch. */
    fun currentEpisode(): Long = synchronized(lock) { episode }

    /** Advance the user-intent epoch and clear any pending receipt. */
    fun beginUserIntent(reason: String): Long {
        synchronized(lock) {
            // Incremented first, so the clear marker carries the new episode.
            episode++
            state.get()?.let { previous ->
                publish(null)
                log.w(ManualTerminalAlertPolicy.clearMarker(previous, episode, reason))
            }
            return episode
        }
    }

    /**
     * Set the receipt, binding it to the current episode and stamping the monotonic mark time.
     * Returns false and does nothing for a blank uid. Re-recording the same uid in the same episode
     * while pending is a no-op so [ManualTerminalReceipt.consecutive] does not inflate.
     */
    fun record(
        serverUid: String,
        serverName: String,
        reason: String,
    ): Boolean {
        synchronized(lock) {
            if (serverUid.isBlank()) return false
            val nowMs = clock.elapsedRealtimeMs()
            val existing = state.get()
            // Only a duplicate of the pending receipt is ignored, and nothing is published or
            // logged. If the receipt was cleared, the same uid can record again in the same
            // episode.
            if (existing != null && existing.serverUid == serverUid && existing.intentEpisode == episode) return false
            // For example, A in episode 1 gives 1, A in episode 2 gives 2, and A again in episode
            // 2 after a clear stays at 2.
            streak = when {
                streakUid != serverUid -> 1
                streakEpisode != episode -> streak + 1
                else -> streak.coerceAtLeast(1)
            }
            streakUid = serverUid
            streakEpisode = episode
            val receipt = ManualTerminalReceipt(
                serverUid = serverUid,
                serverName = serverName,
                intentEpisode = episode,
                raisedAtMs = nowMs,
                consecutive = streak,
            )
            publish(receipt)
            log.w(ManualTerminalAlertPolicy.marker(receipt, nowMs, reason))
            return true
        }
    }

    /** Drop the pending receipt, if any. Returns whether one was cleared. */
    fun clear(reason: String): Boolean {
        synchronized(lock) {
            val prior = state.get() ?: return false
            publish(null)
            log.w(ManualTerminalAlertPolicy.clearMarker(prior, episode, reason))
            return true
        }
    }

    /** Breaks the streak. */
    fun resetStreak() { synchronized(lock) { streakUid = ""; streak = 0; streakEpisode = -1L } }

    /** Streak of [serverUid], or 0 when it is blank or not the tracked server. */
    fun streakOf(serverUid: String): Int = synchronized(lock) {
        if (serverUid.isBlank() || serverUid != streakUid) 0 else streak
    }

    /**
     * Swap-clear hook for a selected-server change. Resets the streak when [newUid] differs from the
     * tracked uid, and clears a pending receipt for another server. Returns whether a receipt was
     * cleared.
     */
    fun onSelectedServerChanged(newUid: String): Boolean {
        synchronized(lock) {
            // Any different uid, including blank, drops the streak.
            if (newUid != streakUid) {
                streakUid = ""
                streak = 0
                streakEpisode = -1L
            }
            val current = state.get()
            if (current == null) return false
            // A receipt for the newly selected server stays pending.
            if (current.serverUid == newUid) return false
            publish(null)
            log.w(ManualTerminalAlertPolicy.clearMarker(current, episode, "selection_changed"))
            return true
        }
    }

    /** The popup-site check: the pending receipt against the current selection and mode. */
    fun canShowNow(selectedUid: String, manualMode: Boolean, userWantsOn: Boolean): Boolean =
        ManualTerminalAlertPolicy.canShow(
            state.get(), selectedUid, manualMode, userWantsOn, clock.elapsedRealtimeMs(),
        )

    /** Drop [receipt] if it is still the pending one, so it never drives a later popup. */
    fun dropIfNotShowable(receipt: ManualTerminalReceipt, reason: String): Boolean {
        synchronized(lock) {
            // Identity, not data-class equality, so an equal-looking newer receipt is not dropped
            // by a stale reference.
            if (state.get() !== receipt) return false
            publish(null)
            log.w(ManualTerminalAlertPolicy.clearMarker(receipt, episode, reason))
            return true
        }
    }

    /**
     * The sink runs while the lock is held, so other threads calling the store wait until it
     * returns.
     */
    private fun publish(receipt: ManualTerminalReceipt?) {
        state.set(receipt)
        sink.onReceiptChanged(receipt)
    }
}
