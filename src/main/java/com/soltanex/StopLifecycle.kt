/*
 * Coordinates at most one active stop at a time. A request withdraws delivery, then creates or
 * joins a Ticket bound to the runtime generation, and runs cleanup on the executor unless a run is
 * already scheduled. Settle succeeds only after resourcesClosed has found tun, hev and upstream
 * inactive, and it then clears the active ticket. If the runtime generation moves past the
 * ticket's, retireSuperseded drops the ticket instead. While a stop is active, deferCommand parks
 * commands, and drainCommands later dispatches or drops them.
 */
package com.soltanex

import java.util.concurrent.Executor

/**
 * Owns the stop pipeline boundary: supersession-aware scheduling, deadline
 * accounting and exact correlated markers.
 */
class StopLifecycle(
    private val runtime: VpnRuntimeState,
    private val executor: Executor,
    private val nowMs: () -> Long,
    private val marker: (String) -> Unit,
) {
    /**
     * Identifies one accepted stop by the runtime generation and acceptance time captured when it
     * was created, and elapsed times and deadlines are measured from acceptedAtMs.
     */
    class Ticket(
        val generation: Long,
        val acceptedAtMs: Long,
    ) {
        /**
         * True while a cleanup run for this ticket is queued or running; it is written under the
         * lifecycle lock and reset when that run ends or fails to dispatch.
         */
        internal var scheduled = false
        /**
         * Set only by resourcesClosed, and settle refuses to finish the stop until it is true.
         */
        internal var resourcesClosed = false
    }

    /**
     * Volatile so pending and owns can read it without the lock, while every write happens under
     * the lifecycle lock.
     */
    @Volatile private var active: Ticket? = null
    /**
     * Name of the boundary currently running, attached to every marker.
     */
    @Volatile private var operation = "none"
    private data class DeferredCommand(
        val sequence: Long,
        val dispatch: Runnable,
        val drop: Runnable,
    )
    /**
     * Commands parked in arrival order, guarded by the lifecycle lock.
     */
    private val deferred = ArrayList<DeferredCommand>()

    fun pending(): Boolean = active != null

    /**
     * True while a stop ticket is active but no cleanup is scheduled for it.
     */
    fun awaitingRetry(): Boolean = synchronized(this) {
        // Null-safe comparison, so this is false both when no ticket is active and when cleanup is
        // scheduled.
        active?.scheduled == false
    }

    /**
     * Requires both identity with the active ticket and an unchanged runtime generation, so a
     * ticket stops owning as soon as the generation moves, even before it is retired.
     */
    fun owns(ticket: Ticket): Boolean =
        active === ticket && runtime.currentGeneration() == ticket.generation

    @Synchronized
    fun deferCommand(sequence: Long, dispatch: Runnable, drop: Runnable): Boolean {
        // With no active stop and none waiting for their drain, the caller must dispatch the command itself.
        if (active == null && deferred.isEmpty()) return false
        // Also defers when no stop is active but earlier commands still await draining, so a new
        // command cannot overtake them.
        deferred.add(DeferredCommand(sequence, dispatch, drop))
        return true
    }

    /**
     * Once no ticket is active, dispatch the deferred commands that match the
     * current sequence and drop the rest.
     */
    fun drainCommands(currentSequence: Long): Int {
        val ready = synchronized(this) {
            // Returns zero and keeps the queue untouched while a stop is still active.
            if (active != null) return 0
            // The queue is copied and cleared under the lock, and the callbacks then run without
            // holding it.
            val replay = deferred.toList()
            deferred.clear()
            replay
        }
        var dispatched = 0
        // With current sequence 7 and queued sequences 7, 6, 7, two commands dispatch, one drops,
        // and 2 is returned.
        ready.forEach { command ->
            if (command.sequence == currentSequence) {
                command.dispatch.run()
                dispatched++
            } else {
                command.drop.run()
            }
        }
        return dispatched
    }

    /**
     * Withdraw delivery first, then accept or join the active stop ticket and
     * schedule its cleanup unless it is already scheduled.
     */
    fun request(
        withdraw: () -> Unit,
        intentWithdrawn: Boolean = true,
        superseded: (Ticket) -> Unit = { },
        cleanup: (Ticket) -> Unit,
    ): Ticket {
        // Acceptance time is read before withdraw runs, so the time withdraw takes counts against
        // the cleanup deadline.
        val accepted = nowMs()
        withdraw()
        val ticket = synchronized(this) {
            // Locks are taken in the order lifecycle then runtime, and the new ticket reads the
            // generation right after beginStop.
            val current = active ?: synchronized(runtime) {
                runtime.beginStop(accepted)
                val created = Ticket(runtime.currentGeneration(), accepted)
                active = created
                created
            }
            emit(current, "accepted")
            emit(current, if (intentWithdrawn) "intent_cleared" else "intent_preserved")
            // A repeat request while cleanup is queued or running only joins the ticket and emits
            // its markers.
            if (current.scheduled) return current
            current.scheduled = true
            current
        }
        try {
            executor.execute {
                try {
                    if (owns(ticket)) {
                        emit(ticket, "cleanup_wait")
                        cleanup(ticket)
                    }
                } finally {
                    // Clearing scheduled lets a later request reschedule cleanup if this run ended
                    // without settling.
                    synchronized(this) {
                        if (active === ticket) ticket.scheduled = false
                    }
                    if (retireSuperseded(ticket)) superseded(ticket)
                }
            }
        } catch (t: Throwable) {
            // If the executor rejects the task, scheduled is reset so awaitingRetry reports true,
            // and the exception propagates to the caller.
            synchronized(this) {
                if (active === ticket) ticket.scheduled = false
            }
            emit(ticket, "dispatch_failed")
            throw t
        }
        return ticket
    }

    fun retireSuperseded(ticket: Ticket): Boolean {
        synchronized(this) {
            // Acts only on the still-active ticket whose generation no longer matches the runtime.
            if (active !== ticket || runtime.currentGeneration() == ticket.generation) {
                return false
            }
            emit(ticket, "superseded")
            active = null
        }
        return true
    }

    /** Budget every cleanup phase from accepted-owner time, not from entry. */
    fun deadline(ticket: Ticket, budgetMs: Long = 5000L): CleanupDeadline =
        CleanupDeadline.start((budgetMs - (nowMs() - ticket.acceptedAtMs)).coerceAtLeast(0L))

    /**
     * A false result means the ticket no longer owns the stop, and no marker is emitted.
     */
    fun entered(ticket: Ticket): Boolean {
        if (!owns(ticket)) return false
        emit(ticket, "cleanup_enter")
        return true
    }

    fun resourcesClosed(ticket: Ticket): Boolean {
        synchronized(this) {
            val snapshot = runtime.snapshot()
            // The check fails if any of tun, hev or upstream is still active.
            if (!owns(ticket) || snapshot.tunActive || snapshot.hevActive || snapshot.upstreamActive) {
                return false
            }
            ticket.resourcesClosed = true
            emit(ticket, "resources_closed")
        }
        return true
    }

    fun settle(ticket: Ticket, publish: Runnable): Boolean {
        synchronized(this) {
            if (!owns(ticket) || !ticket.resourcesClosed) return false
            // If the runtime does not report the generation drained, the ticket stays active and a
            // later call can retry.
            if (runtime.finishStopIfDrained(ticket.generation, publish)) {
                emit(ticket, "settled")
                this.active = null
                return true
            }
        }
        return false
    }

    /**
     * Markers use the active ticket when there is one, otherwise the runtime generation, and
     * operation is reset even if block throws.
     */
    fun <T> boundary(name: String, block: () -> T): T {
        operation = name
        active?.let { emit(it, "boundary_enter") }
            ?: marker("STOP_LIFECYCLE stage=boundary_enter owner=${runtime.currentGeneration()} operation=$name")
        return try {
            block()
        } finally {
            active?.let { emit(it, "boundary_exit") }
                ?: marker("STOP_LIFECYCLE stage=boundary_exit owner=${runtime.currentGeneration()} operation=$name")
            operation = "none"
        }
    }

    /**
     * Elapsed time is clamped at zero; for example, accepted at 1000 and now 1250 gives
     * elapsed_ms=250.
     */
    fun emit(ticket: Ticket, stage: String) {
        marker(
            "STOP_LIFECYCLE stage=$stage owner=${ticket.generation} " +
                "elapsed_ms=${(nowMs() - ticket.acceptedAtMs).coerceAtLeast(0L)} operation=$operation",
        )
    }
}
