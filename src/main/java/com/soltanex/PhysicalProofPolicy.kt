/*
 * Turns PhysicalProofFacts into a PhysicalVerdict and formats log markers. classify applies its
 * rules in priority order; degradedLifted, aggregateVerdict and proofMarker first pass facts
 * through sealWeakProver, which drops public proof from provers without blame authority. The
 * object holds no state.
 */
package com.soltanex

import kotlin.jvm.JvmStatic

object PhysicalProofPolicy {
    const val TRANSITION_GRACE_MS = 3_000L
    const val PROOF_TTL_MS = 3_000L
    const val PROOF_DEADLINE_MS = 3_000L
    const val DEGRADED_DOWNSTREAM_KBPS = 2_000

    @JvmStatic
    fun classify(facts: PhysicalProofFacts): PhysicalVerdict = when {
        !facts.handlePresent -> PhysicalVerdict.ABSENT
        facts.msSinceChange < TRANSITION_GRACE_MS -> PhysicalVerdict.TRANSITION
        facts.degraded && !degradedLifted(facts) -> PhysicalVerdict.DEGRADED
        facts.proverOk -> PhysicalVerdict.PROVEN
        // Zero probes means nothing was tried, giving UNKNOWN.
        facts.publicProbes > 0 -> PhysicalVerdict.UNPROVEN
        else -> PhysicalVerdict.UNKNOWN
    }

    @JvmStatic fun degradedLifted(facts: PhysicalProofFacts): Boolean {
        // External proof is necessary but never sufficient: only a positive
        // prover with blame authority may lift a degraded medium.
        val sealed = sealWeakProver(facts)
        return sealed.proverOk && sealed.publicProven &&
            sealed.prover.blameAuthority && sealed.publicSuccesses > 0
    }

    /**
     * Classifies as if the prover had failed, which also keeps a degraded medium DEGRADED since
     * NONE cannot lift it; ABSENT and TRANSITION never need proof.
     */
    @JvmStatic fun needsProof(facts: PhysicalProofFacts): Boolean =
        classify(facts.copy(proverOk = false, prover = PhysicalProver.NONE)) in
            setOf(PhysicalVerdict.UNPROVEN, PhysicalVerdict.UNKNOWN, PhysicalVerdict.DEGRADED)

    /**
     * For recovery, any present handle needs proof.
     */
    @JvmStatic fun needsProof(facts: PhysicalProofFacts, forRecovery: Boolean): Boolean =
        if (forRecovery) facts.handlePresent else needsProof(facts)

    @JvmStatic fun recovered(facts: PhysicalProofFacts): Boolean =
        facts.handlePresent && facts.proverOk

    /**
     * Suspension alone means degraded; otherwise only cellular at 1 to 2000 kbps counts, so 0 and
     * 2001 kbps are not degraded.
     */
    @JvmStatic fun isDegraded(cellular: Boolean, downstreamKbps: Int, notSuspended: Boolean): Boolean =
        !notSuspended || (
            cellular &&
                downstreamKbps in 1..DEGRADED_DOWNSTREAM_KBPS
        )

    /**
     * Clears public proof and its success count unless the prover is PUBLIC; publicProbes is kept.
     */
    @JvmStatic fun sealWeakProver(facts: PhysicalProofFacts): PhysicalProofFacts =
        if (facts.publicProven && !facts.prover.blameAuthority) {
            facts.copy(publicProven = false, publicSuccesses = 0)
        } else facts

    @JvmStatic fun aggregateVerdict(verdict: PhysicalVerdict, facts: PhysicalProofFacts): String {
        if (verdict == PhysicalVerdict.PROVEN && sealWeakProver(facts).publicProven)
            return "proven_external"
        return verdict.marker
    }

    @JvmStatic @JvmOverloads fun proofMarker(
        verdict: PhysicalVerdict,
        facts: PhysicalProofFacts,
        generation: Long = -1,
    ): String {
        val sealed = sealWeakProver(facts)
        // Uses the sealed facts, so a weak prover logs public=0 and success=0/N.
        return "PHYS_PROOF verdict=${aggregateVerdict(verdict, sealed)} prover=${sealed.prover.marker} rtt_ms=${sealed.rttMs} physical=${sealed.physical} public=${if (sealed.publicProven) 1 else 0} success=${sealed.publicSuccesses}/${sealed.publicProbes} generation=$generation"
    }
    @JvmStatic fun waitingMarker(generation: Long): String =
        "WAITING_PHYSICAL generation=$generation"

    @JvmStatic fun unprovenMarker(transport: String?, generation: Long): String =
        "PHYS_UNPROVEN action=hold_transport transport=${transport ?: "none"} generation=$generation"

    @JvmStatic fun recoveredMarker(generation: Long, transport: String?, physical: String): String =
        "PHYSICAL_RECOVERED action=retry_same generation=$generation transport=${transport ?: "none"} physical=$physical"
}
