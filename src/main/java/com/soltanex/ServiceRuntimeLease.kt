/*
 * Grants exclusive ownership to one candidate at a time, compared by identity, and lets other
 * candidates park work until the owner releases. Release dispatches parked entries in order and
 * runs drop for any entry whose dispatch throws an Exception; cancelWaiting removes a candidate's
 * entries and runs their drop callbacks.
 */
package com.soltanex

class ServiceRuntimeLease {
    private var owner: Any? = null
    private val waiting = ArrayList<Waiting>()

    fun acquire(candidate: Any): Boolean = synchronized(this) {
        if (owner == null) owner = candidate
        owner === candidate
    }

    fun owns(candidate: Any): Boolean = synchronized(this) {
        owner === candidate
    }

    fun currentOwner(): Any? = synchronized(this) { owner }

    fun deferUntilOwned(candidate: Any, dispatch: Runnable, drop: Runnable): Boolean = synchronized(this) {
        // Returns false when the candidate already holds or just took the lease, and nothing is
        // parked then.
        if (acquire(candidate)) return false
        waiting += Waiting(candidate, dispatch, drop)
        true
    }

    fun runIfOwned(candidate: Any, block: () -> Unit): Boolean = synchronized(this) {
        if (owner !== candidate) return false
        block()
        true
    }

    fun cancelWaiting(candidate: Any) {
        val dropped = synchronized(this) {
            val matching = waiting.filterTo(ArrayList()) { it.candidate === candidate }
            waiting.removeAll(matching.toSet())
            matching
        }
        // Drop callbacks run only after the lease lock is released.
        dropped.forEach { it.drop.run() }
    }

    fun release(candidate: Any) {
        synchronized(this) {
            if (owner !== candidate) return
            owner = null
            // Parked work is dispatched while the lease lock is still held.
            waiting.toList().also { waiting.clear() }.forEach {
                try {
                    it.dispatch.run()
                } catch (_: Exception) {
                    it.drop.run()
                }
            }
        }
    }

    private class Waiting(
        val candidate: Any,
        val dispatch: Runnable,
        val drop: Runnable
    )
}
