/*
 * Allows at most one live episode token at a time. While the waiting flag is set or a token is
 * live, requests are coalesced and return the current token rather than a new one. A START creates
 * a token with a serial that only ever increases. release clears a token only when given that
 * exact token. invalidate clears the live token and the waiting flag. All methods are
 * synchronized.
 */
package com.soltanex

/** Admits at most one live AUTO episode token at a time. */
class AutoOwnerAdmissionGate(private val sink: MarkerSink = MarkerSink { VpnLogger.w(it) }) {
    private var serial = 0L
    private var live: AutoEpisodeToken? = null
    // Checked before the live token, so while waiting, requests report waiting_physical even when
    // a token is live.
    private var holding = false

    @Synchronized
    fun setWaitingPhysical(waiting: Boolean) { holding = waiting }
    @Synchronized
    fun waitingPhysical(): Boolean = holding
    @Synchronized
    fun liveToken(): AutoEpisodeToken? = live

    @Synchronized
    @JvmOverloads
    fun request(source: String, owner: CascadeOwner, episode: Long, generation: Long, episodeLive: Boolean = false): AutoAdmissionResult {
        val current = live
        if (holding) {
            return AutoAdmissionResult(AutoAdmission.COALESCED_WAIT, current, source, "waiting_physical")
                .also { sink.emit(AutoOwnerMarkers.request(owner, it)) }
        }
        // episodeLive forces coalescing even when no token exists, and the result then carries a
        // null token.
        if (current != null || episodeLive) {
            return AutoAdmissionResult(AutoAdmission.COALESCED_RUNNING, current, source, "episode_live")
                .also { sink.emit(AutoOwnerMarkers.request(owner, it)) }
        }
        // The serial is incremented before use and never reset, so the first token has serial 1.
        val token = AutoEpisodeToken(owner, episode, generation, ++serial)
        live = token
        return AutoAdmissionResult(AutoAdmission.START, token, source)
            .also { sink.emit(AutoOwnerMarkers.request(owner, it)) }
    }

    // Emits a marker without changing any state.
    @Synchronized
    fun refuse(source: String, owner: CascadeOwner, reason: String): AutoAdmissionResult =
        AutoAdmissionResult(AutoAdmission.REFUSED, null, source, reason)
            .also { sink.emit(AutoOwnerMarkers.refused(owner, live, source, reason)) }

    @Synchronized
    fun isValid(token: AutoEpisodeToken?): Boolean = token != null && token == live

    @Synchronized
    fun release(token: AutoEpisodeToken?, reason: String): Boolean {
        // A token from an earlier start returns false and leaves the current token live.
        if (token == null || token != live) return false
        live = null
        sink.emit("AUTO_OWNER_RELEASE owner=${token.owner.token} token=${token.text} reason=$reason")
        return true
    }

    @Synchronized
    fun invalidate(reason: String) {
        val token = live ?: return
        live = null
        // The waiting flag is cleared only when a token is live. With no live token, the method
        // returns before reaching this step.
        holding = false
        sink.emit("AUTO_OWNER_RELEASE owner=${token.owner.token} token=${token.text} reason=$reason")
    }
}
