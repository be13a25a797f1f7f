package com.soltanex

/**
 * The generation-gated VPN progress authority.
 *
 * Every transition of the user-facing [ConnectionProgress] goes through here and
 * is stamped with the generation it belongs to, so late work of an older
 * generation cannot overwrite a newer non-OFF state.
 */
class VpnProgressState(
    private val sink: MarkerSink = MarkerSink { VpnLogger.i(it) },
) {
    private var generation = 0L
    private var progress = ConnectionProgress.OFF
    private var reason = ""

    /**
     * The highest generation ended by a stop. A stopped generation must not be
     * re-armed by a late callback that captured it before the stop.
     */
    private var stoppedGeneration = -1L

    @Synchronized
    fun snapshot(): Snapshot = Snapshot(progress, generation, reason)

    @Synchronized
    fun current(): ConnectionProgress = progress

    @Synchronized
    fun reason(): String = reason

    /**
     * The single transition gate: a non-OFF transition of an OLDER generation,
     * or of a generation at or below the last stopped one, is refused. OFF
     * always applies.
     *
     * A transition equal to the current (progress, reason, generation) is not
     * re-emitted.
     *
     * @return true when the state actually changed
     */
    @Synchronized
    fun set(gen: Long, next: ConnectionProgress, why: String = ""): Boolean {
        if (next != ConnectionProgress.OFF && gen < generation) return false
        // This blocks even the current generation once it has been stopped.
        if (next != ConnectionProgress.OFF && gen <= stoppedGeneration) return false
        if (next == progress && why == reason && gen == generation) return false
        // OFF from any generation is accepted and records that generation as current.
        generation = gen
        progress = next
        reason = why
        // Only OFF with STOPPED_REASON marks a generation stopped. Other OFF reasons leave it open
        // to re-arming.
        if (next == ConnectionProgress.OFF && why == STOPPED_REASON) {
            stoppedGeneration = maxOf(stoppedGeneration, gen)
        }
        // Emitted under the lock, so markers appear in transition order.
        sink.emit("VPN_PROGRESS state=${next.name} generation=$gen " +
            "reason=${why.ifEmpty { "-" }}")
        return true
    }

    /** Moves [gen] to SWITCHING with a reason describing the [from] -> [to] switch. */
    @Synchronized
    fun switching(gen: Long, from: String, to: String): Boolean {
        return set(gen, ConnectionProgress.SWITCHING, TransportLabels.switchReason(from, to))
    }

    companion object {
        const val STOPPED_REASON = "stopped"
    }

    data class Snapshot(val progress: ConnectionProgress, val generation: Long, val reason: String)
}
