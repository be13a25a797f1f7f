package com.soltanex

/**
 * Per-link cache and single-flight admission for the physical proof.
 *
 * Keeps the same proof facts for the same link identity for a short window (default 3 s) and
 * admits at most one proof at a time for an identity. A different `identity` never reuses results.
 *
 * The calling thread never blocks inside the cache — when another caller is already proving an
 * identical link it returns [Admission.WAIT] so the caller backs off.
 */
class PhysicalProofCache @JvmOverloads constructor(private val ttlMs: Long = PhysicalProofPolicy.PROOF_TTL_MS) {

    enum class Admission {
        /** This caller owns the in-flight proof — collect facts, then [publish]. */
        RUN,
        /** A fresh result for the identical link already exists — reuse it. */
        REUSE,
        /** Another caller is already proving an identical link — back off. */
        WAIT,
    }

    data class Entry(val identity: String, val facts: PhysicalProofFacts, val atMs: Long)
    data class Decision(val admission: Admission, val entry: Entry? = null)

    /**
     * Holds one identity at a time; publishing another identity replaces it.
     */
    private var entry: Entry? = null
    private var inFlight = false
    private var inFlightIdentity: String? = null

    /** The fresh cached entry for [identity], or null when absent/expired/other-identity. */
    @Synchronized
    fun peek(nowMs: Long, identity: String): Entry? =
        entry?.takeIf { it.identity == identity && nowMs - it.atMs < ttlMs }

    /**
     * Admit a proof for [identity]. Reuse a fresh cached entry, else wait if the same identity is
     * in flight, else run.
     */
    @Synchronized
    fun begin(nowMs: Long, identity: String): Decision {
        // Fresh means nowMs - atMs below ttlMs: published at 1000 with ttl 3000, reused until
        // 3999. Checked before in-flight, so a fresh entry is served even during a re-proof.
        peek(nowMs, identity)?.let { return Decision(Admission.REUSE, it) }
        // A proof in flight for another identity does not block; this caller takes over the slot.
        if (inFlight && inFlightIdentity == identity) return Decision(Admission.WAIT)
        inFlight = true
        inFlightIdentity = identity
        return Decision(Admission.RUN)
    }

    /** Publish the freshly collected facts and clear the in-flight state. */
    @Synchronized
    fun publish(nowMs: Long, identity: String, facts: PhysicalProofFacts): Entry {
        // Clears the in-flight state whatever identity was admitted.
        val e = Entry(identity, facts, nowMs)
        entry = e
        inFlight = false
        inFlightIdentity = null
        return e
    }

    /**
     * Releases the slot without caching, so the next begin for that identity gets RUN.
     */
    @Synchronized
    fun abandon() { inFlight = false; inFlightIdentity = null }

    /** Drop all cached facts and the in-flight state. */
    @Synchronized
    fun invalidate() { entry = null; inFlight = false; inFlightIdentity = null }
}
