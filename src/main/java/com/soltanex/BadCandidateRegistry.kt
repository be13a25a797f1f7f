package com.soltanex

/** TTL bad-registry; only outcomes that mark bad are recorded. Clock injected. */
class BadCandidateRegistry(private val clock: MillisClock = MillisClock { System.currentTimeMillis() }) {
    private val bad = HashMap<String, Long>()

    @Synchronized
    fun mark(key: CandidateKey, outcome: CandidateOutcome): Boolean {
        if (!outcome.marksBad) return false
        // Re-marking restarts the expiry at now plus 300000 ms.
        bad[key.text] = clock.nowMs() + TTL_MS
        return true
    }

    @Synchronized
    fun isBad(key: CandidateKey): Boolean {
        val until = bad[key.text] ?: return false
        // An expired entry is evicted lazily on lookup. A reading equal to its deadline already
        // counts as expired.
        if (clock.nowMs() >= until) {
            bad.remove(key.text)
            return false
        }
        return true
    }

    @Synchronized
    fun clear() = bad.clear()

    /** Removes a single candidate; returns whether its mark was still active. */
    @Synchronized
    fun lift(key: CandidateKey): Boolean {
        val until = bad.remove(key.text) ?: return false
        return clock.nowMs() < until
    }

    @Synchronized
    fun size(): Int = bad.size

    companion object {
        const val TTL_MS = 300_000L
    }
}
