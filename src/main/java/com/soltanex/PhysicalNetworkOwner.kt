package com.soltanex

/**
 * Ownership model for physical-network callbacks, free of Android objects.
 *
 * It tracks the callback generation, a baseline registered at attach time and a startup grace
 * window. Events from another generation are ignored, VPN events are ignored, events inside the
 * grace window are deferred (latest per network id) and replayed once via [replay]; after grace,
 * exact duplicates of the last processed network are ignored. Markers go to [sink].
 */
class PhysicalNetworkOwner @JvmOverloads constructor(
    private val graceMs: Long = 5_000L,
    private val sink: MarkerSink = MarkerSink { VpnLogger.w(it) },
) {
    enum class Action {
        SEEDED,
        DEFERRED,
        PROCESS,
        IGNORED_STALE,
        IGNORED_VPN,
        IGNORED_DUPLICATE,
    }

    private var baseline: PhysicalNetworkInfo? = null
    private var lastProcessed: PhysicalNetworkInfo? = null
    private var registeredAtMs: Long = 0L
    // Starts at -1, so every event is stale until register sets the caller's generation.
    private var generation: Long = -1L
    // Insertion-ordered: re-putting an id keeps its first position, so replay's "last validated"
    // and "first usable" follow first-deferral order.
    private val deferred = LinkedHashMap<Long, PhysicalNetworkInfo>()

    @Synchronized
    fun register(gen: Long, nowMs: Long, current: PhysicalNetworkInfo?): Action {
        generation = gen
        registeredAtMs = nowMs
        deferred.clear()
        // A VPN or no-internet snapshot leaves no baseline.
        baseline = current?.takeIf { it.usablePhysical }
        // Seeding lastProcessed makes the first post-grace event matching the baseline an
        // IGNORED_DUPLICATE.
        lastProcessed = baseline
        return Action.SEEDED
    }

    @Synchronized fun baseline(): PhysicalNetworkInfo? = baseline
    // Half-open window: registered at 1000 with grace 5000, grace holds for nowMs below 6000.
    @Synchronized fun graceActive(nowMs: Long): Boolean = nowMs - registeredAtMs < graceMs
    @Synchronized fun graceEndsAt(): Long = registeredAtMs + graceMs

    @Synchronized
    fun deferredEvents(): List<PhysicalNetworkInfo> = deferred.values.toList()

    @Synchronized fun onAvailable(gen: Long, nowMs: Long, info: PhysicalNetworkInfo): Action =
        record(gen, nowMs, info, "avail")

    @Synchronized fun onCapabilitiesChanged(gen: Long, nowMs: Long, info: PhysicalNetworkInfo): Action =
        record(gen, nowMs, info, "caps")

    @Synchronized
    fun onLost(gen: Long, nowMs: Long, id: Long): Action {
        if (gen != generation) return Action.IGNORED_STALE
        // Dropping the lost id keeps replay from choosing it, and a later event for it is
        // processed rather than treated as a duplicate.
        deferred.remove(id)
        if (baseline?.id == id) baseline = null
        if (lastProcessed?.id == id) lastProcessed = null
        return if (graceActive(nowMs)) Action.DEFERRED else Action.PROCESS
    }

    private fun record(gen: Long, nowMs: Long, info: PhysicalNetworkInfo, kind: String): Action {
        if (gen != generation) return Action.IGNORED_STALE
        if (info.vpn) return Action.IGNORED_VPN
        // Networks without internet are neither deferred nor recorded.
        if (!info.internet) return Action.IGNORED_DUPLICATE
        if (graceActive(nowMs)) {
            // Only the latest event per id is kept for replay.
            val prev = deferred.put(info.id, info)
            // one line per changed deferred event
            if (prev == null || prev != info) {
                sink.emit("NET_GRACE_DEFER id=${info.id} identity=${info.identity} kind=$kind until=${graceEndsAt()}")
            }
            return Action.DEFERRED
        }
        // post-grace: ignore exact duplicates of the last processed identity
        val last = lastProcessed
        // transport, active and internet are not compared, so a change only in those still counts
        // as a duplicate.
        if (last != null && last.id == info.id && last.identity == info.identity &&
            last.validated == info.validated) return Action.IGNORED_DUPLICATE
        lastProcessed = info
        return Action.PROCESS
    }

    /**
     * Replay grace-deferred physical events at grace expiry. Prefers [activeNonVpn] when it is a
     * usable physical network; otherwise the latest deferred **validated** network; otherwise the
     * first usable network among the deferred events and [allNonVpn]; else none (a replay line with
     * `id=none` is still emitted). Stale generation → [null].
     */
    @Synchronized
    fun replay(
        gen: Long,
        activeNonVpn: PhysicalNetworkInfo?,
        allNonVpn: List<PhysicalNetworkInfo> = emptyList(),
    ): PhysicalNetworkInfo? {
        // A stale call leaves the deferred events in place.
        if (gen != generation) {
            sink.emit("NET_GRACE_REPLAY id=none identity=none reason=stale generation=$gen"); return null
        }
        val pending = deferred.values.toList()
        val pool = pending + allNonVpn.filter { it.usablePhysical }
        // the active non-VPN network first; then the latest deferred validated network;
        // otherwise the first usable deferred/discovered network.
        val representative = when {
            // The active network wins even when it was never deferred.
            activeNonVpn?.usablePhysical == true -> activeNonVpn
            pending.lastOrNull { it.validated } != null -> pending.last { it.validated }
            pool.any { it.usablePhysical } -> pool.first { it.usablePhysical }
            else -> null
        }
        // Cleared whether or not a representative is found, so each deferred batch replays once.
        deferred.clear()
        if (representative == null) {
            sink.emit("NET_GRACE_REPLAY id=none identity=none deferred=${pending.size}"); return null
        }
        // Later identical events after replay become duplicates.
        lastProcessed = representative
        sink.emit("NET_GRACE_REPLAY id=${representative.id} identity=${representative.identity} " +
            "deferred=${pending.size} generation=$gen")
        return representative
    }
}
