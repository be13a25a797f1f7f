/*
 * Decides whether public probe results prove internet reachability, and builds log markers and
 * proof facts from them. One probe with an in-range HTTP status is enough.
 */
package com.soltanex

import kotlin.jvm.JvmStatic

internal object PublicReachabilityPolicy {
    const val PUBLIC_PROBE_TIMEOUT_MS = 2500
    const val PUBLIC_PROOF_DEADLINE_MS = 4000L
    const val REQUIRED_SUCCESSES = 1

    @JvmStatic
    fun successes(results: List<PublicProbeResult>): Int =
        results.count { it.provesPublicInternet }

    @JvmStatic
    fun proven(results: List<PublicProbeResult>): Boolean =
        successes(results) >= REQUIRED_SUCCESSES

    /**
     * Always false, so no set of probe failures is ever treated as an outage.
     */
    @JvmStatic
    fun provesOutage(@Suppress("UNUSED_PARAMETER") results: List<PublicProbeResult>): Boolean =
        false

    @JvmStatic
    fun publicMarker(result: PublicProbeResult, handle: String, generation: Long): String =
        "PHYS_PUBLIC node=${result.node.marker} result=${result.outcome.marker} " +
            "status=${result.status} rtt_ms=${result.rttMs} handle=$handle generation=$generation"

    /**
     * Copies base and overwrites only the three public fields; publicProbes counts every result,
     * including failures.
     */
    @JvmStatic
    fun facts(base: PhysicalProofFacts, results: List<PublicProbeResult>): PhysicalProofFacts =
        base.copy(publicProven = proven(results), publicSuccesses = successes(results), publicProbes = results.size)
}
