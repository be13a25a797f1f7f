package com.soltanex

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The VLESS-wave reach probe.
 *
 * Answers "is this endpoint reachable in this wave" with one cheap,
 * deduplicated TCP probe per endpoint, run concurrently under a hard wall
 * budget. A failed TCP connect does not mean the tunnel is broken; it only
 * says whether the endpoint answered a plain TCP connect in this wave.
 */
object VlessReachWave {

    /**
     * Wall budget for the whole wave, not per endpoint. Expiry is not an
     * error -- the points still in flight are simply reported unreachable for
     * THIS wave.
     */
    const val BUDGET_MS = 3000L

    /** A TCP connect attempt; returns on success, throws on any failure (refused,
     *  reset, timeout). Injectable so tests pin the wave semantics offline. */
    fun interface Probe {
        @Throws(IOException::class)
        fun connect(ip: String, port: Int, timeoutMs: Int)
    }

    /** A host/port pair, deduplicated by its `ip:port` key. */
    data class Endpoint(val ip: String, val port: Int) {
        val key: String get() = "$ip:$port"
    }

    /**
     * Probe the wave's endpoints concurrently and return whether each point
     * completed a TCP connection before the common budget ran out. Only one probe
     * per unique `ip:port` is issued. A budget expiry is reported as `false` for
     * THIS wave only.
     */
    @JvmStatic
    @JvmOverloads
    fun run(endpoints: Collection<Endpoint>,
            probe: Probe = TCP,
            budgetMs: Long = BUDGET_MS): Map<String, Boolean> {
        // Stable: first occurrence wins, so the verdict map mirrors wave intent.
        val unique = LinkedHashMap<String, Endpoint>()
        // Duplicate ip:port entries get one probe and one verdict.
        for (e in endpoints) unique.putIfAbsent(e.key, e)
        // With nothing to probe, no threads start and there is no wait.
        if (unique.isEmpty()) return emptyMap()

        val answers = ConcurrentHashMap<String, Boolean>()
        val finished = CountDownLatch(unique.size)
        unique.values.forEach { endpoint ->
            Thread {
                var reachable = false
                try {
                    // The connect timeout for each endpoint is the whole wave budget, so no single
                    // attempt can outlast the wave.
                    probe.connect(endpoint.ip, endpoint.port, budgetMs.toInt())
                    reachable = true
                } catch (_: Throwable) {
                }
                // Any Throwable leaves reachable false, and the count-down is always reached.
                answers[endpoint.key] = reachable
                finished.countDown()
            }.apply {
                // Daemon threads are never joined or cancelled, so a connect still pending after
                // the budget does not keep the process alive.
                isDaemon = true
                name = "vpnr-vless-reach"
            }.start()
        }
        try {
            // The boolean result is ignored because a timeout is not an error; the wave just
            // reports whatever has arrived.
            finished.await(budgetMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag for the caller; pending endpoints then report false.
            Thread.currentThread().interrupt()
        }

        // Answers still missing at this point count as false, and the keys keep first-seen order.
        // A probe that finishes later does not change the returned map.
        return unique.keys.associateWith { answers[it] == true }
    }

    /**
     * The single structured VPNR line of one wave.
     */
    @JvmStatic
    fun marker(episode: Long, answers: Map<String, Boolean>, known: Int, elapsedMs: Long): String {
        // Sorted so the line does not depend on completion order; an empty set prints "none".
        val reachable = answers.filterValues { it }.keys.sorted()
        return "VLESS_REACH_WAVE generation=$episode probed=${answers.size} " +
            "known_dead=$known reachable=${reachable.joinToString(",").ifEmpty { "none" }} " +
            "elapsed_ms=$elapsedMs budget_ms=$BUDGET_MS"
    }

    /** Minimal timeout-bounded connect for any ip; it sends no payload. */
    @JvmField
    val TCP = Probe { ip, port, timeoutMs ->
        Socket().use { it.connect(InetSocketAddress(ip, port), timeoutMs) }
    }
}
