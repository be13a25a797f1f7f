/*
 * Immutable snapshot of link and probe observations that PhysicalProofPolicy classifies; defaults
 * mean no recent change, no prover success and no public probes.
 */
package com.soltanex

data class PhysicalProofFacts @JvmOverloads constructor(
    val handlePresent: Boolean,
    val degraded: Boolean = false,
    val msSinceChange: Long = Long.MAX_VALUE,
    val proverOk: Boolean = false,
    val prover: PhysicalProver = PhysicalProver.NONE,
    val rttMs: Long = -1,
    val physical: String = "none",
    val publicProven: Boolean = false,
    val publicSuccesses: Int = 0,
    val publicProbes: Int = 0,
)
