package com.soltanex

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Single-flight for API calls: a call for an operation and generation that is already in flight
 * joins the running call instead of starting a second one.
 *
 * [cancelGenerationsBelow] lets a state change cancel leftovers from older generations explicitly.
 */
class ApiSingleFlight @JvmOverloads constructor(
    private val sink: MarkerSink = MarkerSink { VpnLogger.i(it) },
    private val joinTimeoutMs: Long = DEFAULT_JOIN_TIMEOUT_MS,
) {
    private val lock = Any()
    // Guarded by lock; at most one Flight per key, removed when its owner finishes or it is
    // cancelled.
    private val inFlight = HashMap<String, Flight>()

    // A Long generation contains no '@', so two generations of one operation never share a key,
    // e.g. "sync@3".
    fun keyOf(
        operation: String,
        generation: Long,
    ): String = "$operation@$generation"

    /** Number of calls currently in flight. */
    fun activeCount(): Int = synchronized(lock) { inFlight.size }

    /** Cancels every in-flight call whose generation is below [generation]; returns the count. */
    fun cancelGenerationsBelow(generation: Long): Int {
        val stale =
            synchronized(lock) {
                // Flights are removed under the lock but failed outside it, so sink output and
                // future callbacks never run while lock is held.
                val matches = inFlight.filter { it.value.generation < generation }
                matches.forEach { inFlight.remove(it.key) }
                matches.values.toList()
            }
        stale.forEach { flight ->
            sink.emit(
                "API_SINGLEFLIGHT op=${flight.operation} generation=${flight.generation} " +
                    "action=cancel_stale current=$generation",
            )
            // The owner keeps running and its later complete() is ignored, so joiners get
            // StaleGenerationException while the owner still returns its own result.
            flight.future.completeExceptionally(StaleGenerationException(flight.operation, flight.generation))
        }
        return stale.size
    }

    /**
     * Runs [block] under single-flight. The first caller for the key executes it on its own
     * thread; concurrent callers for the same key block for the owner's result instead of
     * starting a second call. Waiting is capped at [joinTimeoutMs]: a joiner whose owner
     * is stuck surfaces [JoinTimeoutException] instead of parking forever.
     */
    @Throws(Exception::class)
    fun <T> run(
        operation: String,
        generation: Long,
        block: FlightBlock<T>,
    ): T {
        val key = keyOf(operation, generation)
        val flight: Flight
        val owned: Boolean
        synchronized(lock) {
            val existing = inFlight[key]
            if (existing != null) {
                flight = existing
                owned = false
            } else {
                flight = Flight(operation, generation)
                inFlight[key] = flight
                owned = true
            }
        }
        // Joiners never run block. A caller arriving after the owner finished but before removal
        // gets the completed result at once.
        if (!owned) {
            sink.emit("API_SINGLEFLIGHT op=$operation generation=$generation action=join")
            @Suppress("UNCHECKED_CAST")
            return await(flight) as T
        }
        sink.emit("API_SINGLEFLIGHT op=$operation generation=$generation action=start")
        var failed = false
        try {
            val result = block.call()
            flight.future.complete(result)
            return result
        } catch (error: Throwable) {
            failed = true
            // Failing the future hands joiners the owner's error instead of leaving them to hit
            // the join timeout.
            flight.future.completeExceptionally(error)
            throw error
        } finally {
            synchronized(lock) {
                // Identity check: after a cancel, a newer Flight may hold the same key and must
                // stay registered.
                if (inFlight[key] === flight) inFlight.remove(key)
            }
            val resultTag = if (failed) "error" else "ok"
            sink.emit("API_SINGLEFLIGHT op=$operation generation=$generation action=finish result=$resultTag")
        }
    }

    private fun await(flight: Flight): Any? {
        try {
            return flight.future.get(joinTimeoutMs, TimeUnit.MILLISECONDS)
        } catch (error: ExecutionException) {
            // Unwrapped so a joiner rethrows the same exception the owner threw.
            throw error.cause ?: error
        } catch (e: TimeoutException) {
            sink.emit(
                "API_SINGLEFLIGHT op=${flight.operation} generation=${flight.generation} " +
                    "action=join_timeout waited=$joinTimeoutMs",
            )
            // The flight stays registered and its owner keeps running, so later callers for the
            // key still join it.
            throw JoinTimeoutException(flight.operation, flight.generation)
        }
    }

    private class Flight(
        val operation: String,
        val generation: Long,
    ) {
        val future = CompletableFuture<Any?>()
    }

    /** Joiners waiting on a cancelled stale flight get this instead of the owner's result. */
    class StaleGenerationException(val operation: String, val generation: Long) :
        RuntimeException("API_SINGLEFLIGHT stale op=$operation generation=$generation")

    /** A joiner's owner did not complete within [joinTimeoutMs]. */
    class JoinTimeoutException(val operation: String, val generation: Long) :
        RuntimeException("API_SINGLEFLIGHT join timeout op=$operation generation=$generation")

    companion object {
        /** How long a joiner waits for the owner's result by default. */
        const val DEFAULT_JOIN_TIMEOUT_MS = 20_000L
    }
}
