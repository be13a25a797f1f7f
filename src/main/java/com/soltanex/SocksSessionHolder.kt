package com.soltanex

/**
 * Thread-safe generation-tagged holder for the current SOCKS session.
 *
 * Monotonic: a stale update with a generation older than the current one is
 * ignored, so the active credentials can never be rolled back. The
 * SOCKS_SESSION marker is emitted only on an accepted publish.
 */
class SocksSessionHolder(
    private val sink: MarkerSink = MarkerSink { VpnLogger.i(it) },
) {
    // Volatile lets unsynchronized readers like current() see the latest publish.
    @Volatile
    private var session: SocksSession = SocksSession.NONE

    /**
     * Publish a new session. Returns false (and leaves the current session
     * untouched) when the candidate is invalid or stale.
     */
    @Synchronized
    fun publish(candidate: SocksSession): Boolean {
        if (!candidate.valid) return false
        // An equal generation is accepted, so a same-generation republish replaces the
        // credentials. NONE's -1 lets generation 0 through first.
        if (candidate.generation < session.generation) return false
        session = candidate
        sink.emit(candidate.marker)
        return true
    }

    /** Current session. Fails closed before the first publish. */
    fun current(): SocksSession = session

    /**
     * Returns the current session iff it matches the expected generation AND
     * is valid; null otherwise.
     */
    fun forGeneration(generation: Long): SocksSession? =
        session.takeIf { it.valid && it.generation == generation }

    fun mismatchMarker(expectedGeneration: Long, action: String): String =
        session.mismatchMarker(expectedGeneration, action)

    /** Drop the session. */
    @Synchronized
    fun clear() {
        // Resets the generation to -1, so after clear() an older generation can be published
        // again.
        session = SocksSession.NONE
    }
}
