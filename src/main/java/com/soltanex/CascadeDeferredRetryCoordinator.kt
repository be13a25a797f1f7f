package com.soltanex

/**
 * Synchronized gate for a single deferred cascade retry.
 *
 * [offer] stores (or newly mints) an immutable retry ticket and returns whether
 * the caller must schedule the single alarm. [take] claims that ticket and
 * disarms, [release] closes a failed attempt, and [cancel] drops both the
 * pending ticket and the armed state.
 */
class CascadeDeferredRetryCoordinator {
    private var armToken = 0L
    private var pending: CascadeDeferredRetryTicket? = null
    private var armed = false
    private var nextToken = 0L

    /** Mint a lineage-local ordering token. This never affects pending timers. */
    @Synchronized
    fun mint(ticket: CascadeDeferredRetryTicket): CascadeDeferredRetryTicket =
        ticket.copy(token = ++nextToken)

    /** Stores the latest ticket; returns true only when its alarm must be scheduled. */
    @Synchronized
    fun offer(ticket: CascadeDeferredRetryTicket): Boolean {
        // A token of 0 or below means unminted, so a fresh token is assigned.
        val stored = if (ticket.token > 0L) ticket else ticket.copy(token = ++nextToken)
        pending = stored
        // Keeps nextToken at or above any supplied token so later mints order after it.
        if (stored.token > nextToken) nextToken = stored.token
        // While armed, a newer ticket replaces pending but no second alarm is scheduled.
        if (armed) return false
        armed = true
        armToken = stored.token
        return true
    }

    /** Claims the pending retry and disarms, so a later offer schedules again. */
    @Synchronized
    fun take(): CascadeDeferredRetryTicket? {
        val current = pending
        pending = null
        armed = false
        armToken = 0L
        return current
    }

    /**
     * Closes a failed retry for the armed token. A newer ticket that already
     * arrived is retained.
     */
    @Synchronized
    fun release(token: Long): Boolean {
        // Only the currently armed token can release. Zero, stale or unarmed tokens return false.
        if (token <= 0L || !armed || armToken != token) return false
        val newer = pending?.takeIf { it.token > token }
        armed = false
        armToken = 0L
        // For example, with token 3 armed and ticket 4 pending, release(3) disarms and keeps
        // ticket 4 for adoptNewerThan(3).
        if (newer == null) pending = null
        return true
    }

    @Synchronized
    fun hasNewerThan(token: Long): Boolean = (pending?.token ?: 0L) > token

    /** Adopt only when the failed alarm has already been consumed. */
    @Synchronized
    fun adoptNewerThan(token: Long): CascadeDeferredRetryTicket? {
        val current = pending?.takeIf { it.token > token } ?: return null
        // An armed alarm already covers a ticket, so adopting here would schedule twice.
        if (armed) return null
        pending = null
        armed = true
        armToken = current.token
        return current
    }

    @Synchronized
    fun cancel() {
        pending = null
        armed = false
        armToken = 0L
    }

    @Synchronized fun isArmed(): Boolean = armed
    @Synchronized fun armedToken(): Long = armToken
    @Synchronized fun pendingToken(): Long = pending?.token ?: 0L
}
