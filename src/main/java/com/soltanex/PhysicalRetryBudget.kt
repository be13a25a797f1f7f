/*
 * Gates connection attempts per Key, allowing one in-flight Ticket at a time with escalating
 * backoff after failures. admit hands out a ticket, dispatch runs the attempt only while that
 * ticket is current, and failure, success or a rejected dispatch clear it. Changing the key resets
 * all counters; cancel blocks admissions until resume.
 */
package com.soltanex

import kotlin.math.max

/** Synchronized connection-attempt lease. */
class PhysicalRetryBudget {
    data class Key(val path: String, val configHash: String)
    class Ticket(val key: Key)
    data class Admission(val ticket: Ticket?, val attempt: Int, val nextAllowedMs: Long, val decision: String)

    private var key: Key? = null
    private var failures = 0
    private var nextAllowedMs = 0L
    private var inFlight: Ticket? = null
    private var cancelled = false
    private var dispatches = 0L

    @Synchronized fun observe(next: Key) {
        // A new path or config hash discards failures, backoff and the in-flight ticket, so any
        // older ticket stops being current.
        if (key == next) return
        key = next; failures = 0; nextAllowedMs = 0L; inFlight = null
    }

    @Synchronized fun current(ticket: Ticket): Boolean =
        !cancelled && inFlight === ticket && key == ticket.key

    @Synchronized fun remainingMs(current: Key, nowMs: Long): Long {
        observe(current); return (nextAllowedMs - nowMs).coerceAtLeast(0)
    }

    @Synchronized fun admit(current: Key, nowMs: Long): Admission {
        observe(current)
        val decision = when {
            cancelled -> "cancelled"
            inFlight != null -> "in_flight"
            nowMs < nextAllowedMs -> "backoff"
            else -> "admit"
        }
        val ticket = if (decision == "admit") {
            dispatches += 1; Ticket(current).also { inFlight = it }
        } else null
        // attempt is failures + 1 and is reported even when the decision is not admit.
        return Admission(ticket, failures + 1, nextAllowedMs, decision)
    }

    /** Runs block only for the current ticket; a rejection or exception starts the reject cooldown. */
    fun dispatch(ticket: Ticket, nowMs: () -> Long, block: () -> Boolean): Boolean {
        // block runs outside the monitor; the ticket is checked only before it starts.
        if (!current(ticket)) return false
        val accepted = try {
            block()
        } catch (e: Exception) { false }
        if (!accepted) dispatchRejected(ticket, nowMs())
        return accepted
    }

    /** A rejected join is not a connection failure, but must not retry immediately. */
    @Synchronized fun dispatchRejected(ticket: Ticket, nowMs: Long) {
        // Stale tickets are ignored; the cooldown never shortens an existing backoff, e.g. a
        // backoff until 20000 at now 5000 stays 20000 rather than 6000.
        if (inFlight !== ticket) return
        inFlight = null
        nextAllowedMs = max(nextAllowedMs, nowMs + REJECT_COOLDOWN_MS)
    }

    @Synchronized fun failure(current: Key, nowMs: Long) {
        if (cancelled || key != current) return
        inFlight = null
        // The step caps at the last entry: failures 0, 1, 2 and 3 wait 5 s, 15 s, 45 s and 120 s,
        // and every later failure waits 120 s.
        val step = failures.coerceAtMost(BACKOFF_MS.size - 1)
        failures++
        nextAllowedMs = nowMs + BACKOFF_MS[step]
    }

    @Synchronized fun success(committed: Key) {
        if (cancelled) return
        observe(committed); failures = 0; nextAllowedMs = 0L; inFlight = null
    }

    @Synchronized fun cancel() { cancelled = true; inFlight = null }
    @Synchronized fun resume() { cancelled = false }

    companion object {
        const val REJECT_COOLDOWN_MS = 1_000L
        @JvmField val BACKOFF_MS = longArrayOf(5_000, 15_000, 45_000, 120_000)
    }
}
