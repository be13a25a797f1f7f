/*
 * Coordinates automatic VPN start requests under one monitor, deciding for each one whether to
 * refuse, recheck, observe, defer, join an in-flight dispatch or start a new one, and recording
 * every outcome in the ledger and as marker lines. A started request becomes a live dispatch
 * identified by a ticket: the host binds it to an episode and generation with bindAttempt, carries
 * it across continuation legs with retain/adopt/endContinuation, and noteConnected commits its
 * receipts and retires it. Requests that arrive during teardown or a live episode are merged into
 * a single deferred group. That group is started once the runtime snapshot is fully cleaned, or
 * committed directly by a connection that passes its fences. invalidate drops both the deferred
 * group and the live dispatch.
 */
package com.soltanex

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

class AutoStartCoordinator(
    private val runtimeState: VpnRuntimeState,
    private val admission: AutoOwnerAdmissionGate,
    private val ledger: AutoStartLedger,
    private val host: Host,
    private val sink: MarkerSink = MarkerSink { VpnLogger.w(it) }
) {
    // Host queries are read fresh at each use rather than cached, so two reads within one call may
    // differ.
    interface Host {
        fun userWantsOn(): Boolean
        fun waitingPhysical(): Boolean
        fun requestPhysicalRecheck(userRetry: Boolean)
        fun exhaustionHolding(): Boolean
        fun runExhaustionRetry()
        fun settledConnection(): Boolean
        fun episodeLive(): Boolean
        fun currentEpisode(): Long
        fun ensureForeground(): Boolean
        fun dispatchStart(accepted: AcceptedAutoStart): Boolean
    }

    // Ticket ids grow by one per admitted dispatch, so the first ticket carries 1.
    private val dispatchIds = AtomicLong(0)
    // At most one deferred group exists: a leader request plus the ids merged behind it.
    private var deferred: Deferred? = null
    // At most one dispatch is live; start retires any previous one before installing its own.
    private var liveDispatch: LiveDispatch? = null

    @Synchronized
    fun submit(request: AutoStartRequest): AutoStartDecision {
        // Draining comes first, and the snapshot below is read after it, so this request sees
        // whatever runtime a drained start has just begun.
        drainIfClean("submit_${request.source}")
        val snapshot = runtimeState.snapshot()
        // finish maps REFUSE to TERMINAL in the ledger, so a user-off request is closed at once.
        if (!host.userWantsOn()) return finish(request, AutoStartAction.REFUSE, "user_off", snapshot)
        // The gate learns the physical-wait state before any admission request in this call is
        // made.
        admission.setWaitingPhysical(host.waitingPhysical())
        if (host.waitingPhysical()) {
            host.requestPhysicalRecheck(request.userRetry)
            return finish(request, AutoStartAction.RECHECK, "waiting_physical", snapshot)
        }
        // While exhaustion is holding, only a request granted admission runs the retry. Others are
        // coalesced, and every request here is recorded as OBSERVING.
        if (host.exhaustionHolding()) {
            val result = admission.request(
                request.source, CascadeOwner.SERVICE, host.currentEpisode(),
                runtimeState.currentGeneration(), host.episodeLive()
            )
            if (result.granted) {
                // The token is released in finally, so a retry that throws still frees the gate.
                try {
                    host.runExhaustionRetry()
                } finally {
                    admission.release(result.token, "exhaustion_rung")
                }
                return finish(request, AutoStartAction.OBSERVE, "exhaustion_rung", snapshot)
            }
            return finish(request, AutoStartAction.OBSERVE, "exhaustion_coalesced", snapshot)
        }
        // If the runtime is neither cleaned nor accepting starts, the request waits.
        // commitAnswerable=false makes a later connect refuse this group with
        // deferred_behind_teardown.
        if (!fullyCleaned(snapshot) && !snapshot.acceptingStarts) {
            return defer(request, if (snapshot.stopping) "runtime_stopping" else "residual_owners", snapshot, false)
        }
        // With an episode running, a request joins the live dispatch while it still has legs. A
        // leg-less dispatch is retired first so it is not joined.
        if (snapshot.acceptingStarts && host.episodeLive()) {
            val live = liveDispatch
            if (live != null) {
                if (live.legs > 0) return join(request, live, snapshot)
                retire(live, "no_live_leg")
            }
            // Explicit requests wait behind the live episode with commitAnswerable=true, so a
            // qualifying connect can commit them. Other kinds only observe.
            if (request.kind == AutoRequestKind.EXPLICIT) {
                return defer(request, "episode_live", snapshot, true)
            }
            return observe(request, "episode_live", snapshot)
        }
        // A passive request against a settled connection is only observed and does not restart
        // anything.
        if (snapshot.acceptingStarts && request.kind == AutoRequestKind.PASSIVE && host.settledConnection()) {
            return observe(request, "settled_live", snapshot)
        }
        return start(request, snapshot)
    }

    @Synchronized
    fun onTeardownComplete(cause: String): Boolean = drainIfClean(cause)

    @Synchronized
    fun bindAttempt(ticket: AutoDispatchTicket, ownerEpisode: Long, runtimeGeneration: Long) {
        val live = liveDispatch
        if (live == null || live.ticket != ticket) {
            sink.emit(
                "AUTO_BIND_REFUSED ${ticket.text} episode=$ownerEpisode " +
                    "runtimeGeneration=$runtimeGeneration live=${live?.ticket?.text ?: "none"} " +
                    "reason=${if (live == null) "no_live_dispatch" else "wrong_dispatch"}"
            )
            return
        }
        live.episode = ownerEpisode
        live.generation = runtimeGeneration
        live.bound = true
        for (requestId in live.requests) {
            val receipt = AutoCommitReceipt(requestId, ownerEpisode, runtimeGeneration, true)
            ledger.update(requestId, AutoRequestState.ACCEPTED, "attempt_bound", receipt)
            sink.emit(AutoStartMarkers.receipt(receipt, AutoRequestState.ACCEPTED, "attempt_bound"))
        }
    }

    @Synchronized
    fun retainContinuation(ticket: AutoDispatchTicket, site: String): Boolean {
        val live = liveDispatch
        if (live == null || live.ticket != ticket) {
            sink.emit(handoffRefusal(ticket, site, live, "retain"))
            return false
        }
        live.legs++
        sink.emit("AUTO_DISPATCH_HANDOFF ${ticket.text} site=$site legs=${live.legs}")
        return true
    }

    @Synchronized
    fun adoptContinuation(ticket: AutoDispatchTicket?, site: String): AutoDispatchTicket? {
        if (ticket == null) return null
        val live = liveDispatch
        if (live == null || live.ticket != ticket) {
            sink.emit(handoffRefusal(ticket, site, live, "adopt"))
            return null
        }
        sink.emit("AUTO_DISPATCH_ADOPTED ${ticket.text} site=$site legs=${live.legs}")
        return ticket
    }

    private fun handoffRefusal(
        ticket: AutoDispatchTicket,
        site: String,
        live: LiveDispatch?,
        stage: String
    ): String =
        "AUTO_HANDOFF_REFUSED ${ticket.text} site=$site stage=$stage " +
            "live=${live?.ticket?.text ?: "none"} " +
            "reason=${if (live == null) "no_live_dispatch" else "wrong_dispatch"}"

    @Synchronized
    fun endContinuation(ticket: AutoDispatchTicket, site: String) {
        val live = liveDispatch ?: return
        if (live.ticket != ticket) return
        live.legs--
        if (live.legs > 0) {
            sink.emit("AUTO_DISPATCH_LEG_END ${ticket.text} site=$site legs=${live.legs}")
            return
        }
        retire(live, site)
    }

    @Synchronized
    fun noteConnected(ownerEpisode: Long, runtimeGeneration: Long) {
        val snapshot = runtimeState.snapshot()
        if (!runtimeState.isCurrent(runtimeGeneration)) {
            sink.emit(
                "AUTO_COMMIT_FENCED episode=$ownerEpisode runtimeGeneration=$runtimeGeneration " +
                    "current=${snapshot.generation} phase=${snapshot.phase.name.lowercase()} " +
                    "live=${liveDispatch?.ticket?.text ?: "none"} reason=" +
                    if (snapshot.stopping) "runtime_stopping" else "superseded_generation"
            )
            return
        }
        var acked = 0
        for (receipt in ledger.ackable(ownerEpisode, runtimeGeneration)) {
            ledger.update(receipt.requestId, AutoRequestState.COMMITTED, "connected", receipt)
            sink.emit(AutoStartMarkers.receipt(receipt, AutoRequestState.COMMITTED, "connected"))
            acked++
        }
        // Deferred commits count toward acked, so a connect that satisfied only the deferred group
        // is not reported as unmatched.
        acked += drainDeferredOnCommit(ownerEpisode, runtimeGeneration)
        val live = liveDispatch
        // The dispatch is cleared directly rather than through retire, so none of its requests is
        // made TERMINAL and the marker reports stranded=0.
        if (live != null && live.bound && live.episode == ownerEpisode && live.generation == runtimeGeneration) {
            liveDispatch = null
            sink.emit(
                "AUTO_DISPATCH_RETIRED ${live.ticket.text} episode=${live.episode} " +
                    "runtimeGeneration=${live.generation} bound=1 stranded=0 held=none reason=connected"
            )
        } else if (acked == 0) {
            sink.emit(
                "AUTO_COMMIT_UNMATCHED episode=$ownerEpisode runtimeGeneration=$runtimeGeneration " +
                    "live=${live?.ticket?.text ?: "none"}"
            )
        }
    }

    @Synchronized
    fun invalidate(reason: String) {
        deferred?.let {
            terminate(it.leader.requestId, reason)
            it.joined.forEach { id -> terminate(id, reason) }
        }
        deferred = null
        liveDispatch?.let { live ->
            sink.emit(
                "AUTO_DISPATCH_RETIRED ${live.ticket.text} episode=${live.episode} " +
                    "runtimeGeneration=${live.generation} bound=${if (live.bound) 1 else 0} " +
                    "stranded=${live.requests.size} held=none reason=$reason"
            )
        }
        liveDispatch = null
        // A TERMINAL marker is emitted for each receipt the ledger's invalidateAll returns.
        for (receipt in ledger.invalidateAll(reason)) {
            sink.emit(AutoStartMarkers.receipt(receipt, AutoRequestState.TERMINAL, reason))
        }
    }

    @Synchronized
    fun hasDeferred(): Boolean = deferred != null

    // The field is cleared only if it still points at this dispatch, so retiring a superseded one
    // leaves its replacement in place.
    private fun retire(live: LiveDispatch, reason: String) {
        if (liveDispatch === live) liveDispatch = null
        // While the host is holding for physical network or exhaustion, requests are left as they
        // are. waitingPhysical is checked first, so it wins when both hold.
        val held = when {
            host.waitingPhysical() -> "waiting_physical"
            host.exhaustionHolding() -> "exhaustion_hold"
            else -> "none"
        }
        var stranded = 0
        // With no hold, each unsettled request goes TERMINAL with reason "attempt_<reason>".
        // Already-settled ones are skipped and not counted as stranded.
        if (held == "none") for (requestId in live.requests) {
            if (ledger.outcome(requestId).state.settled) continue
            stranded++
            val receipt = ledger.update(requestId, AutoRequestState.TERMINAL, "attempt_$reason")
            if (receipt != null)
                sink.emit(AutoStartMarkers.receipt(receipt, AutoRequestState.TERMINAL, "attempt_$reason"))
        }
        sink.emit(
            "AUTO_DISPATCH_RETIRED ${live.ticket.text} episode=${live.episode} " +
                "runtimeGeneration=${live.generation} bound=${if (live.bound) 1 else 0} " +
                "stranded=$stranded held=$held reason=$reason"
        )
    }

    // Cleaned means Idle or Failed with no tun, upstream or hev component still active. Either
    // phase alone is not enough.
    private fun fullyCleaned(snapshot: VpnRuntimeState.Snapshot): Boolean =
        (snapshot.phase == VpnRuntimeState.Phase.Idle || snapshot.phase == VpnRuntimeState.Phase.Failed) &&
            !snapshot.tunActive && !snapshot.upstreamActive && !snapshot.hevActive

    // Returns false when nothing is deferred or the runtime is still dirty. The group stays queued
    // until a later submit or onTeardownComplete finds it clean.
    private fun drainIfClean(cause: String): Boolean {
        val pending = deferred ?: return false
        val snapshot = runtimeState.snapshot()
        if (!fullyCleaned(snapshot)) return false
        // The group is removed before starting, so a refused start does not queue it again.
        deferred = null
        // If the user turned off while the group waited, the leader and all joined ids go
        // TERMINAL. Only a decision marker is emitted, because the leader never passes through
        // finish.
        if (!host.userWantsOn()) {
            terminate(pending.leader.requestId, "user_off")
            pending.joined.forEach { terminate(it, "user_off") }
            sink.emit(
                AutoStartMarkers.decision(
                    AutoStartDecision(
                        pending.leader,
                        AutoStartAction.REFUSE,
                        "user_off_at_drain",
                        snapshot.phase,
                        null
                    )
                )
            )
            return false
        }
        val decision = start(pending.leader, snapshot, pending.joined, "drain_$cause")
        return decision.action == AutoStartAction.START
    }

    // Start order: foreground, optional runtime allocation, admission, ticket, live dispatch, host
    // dispatch, ledger. Every refusal terminates the joined ids, and finish terminates the leader.
    private fun start(
        request: AutoStartRequest,
        snapshot: VpnRuntimeState.Snapshot,
        joined: List<Long> = emptyList(),
        reasonPrefix: String = "admitted"
    ): AutoStartDecision {
        if (!host.ensureForeground()) {
            joined.forEach { terminate(it, "foreground_failed") }
            return finish(request, AutoStartAction.REFUSE, "foreground_failed", snapshot)
        }
        // A runtime is allocated only from a cleaned snapshot. Otherwise the dispatch rides the
        // existing runtime, and the START reason gains the _live_runtime suffix.
        val allocated = if (fullyCleaned(snapshot)) {
            if (!runtimeState.beginStart()) {
                joined.forEach { terminate(it, "runtime_busy") }
                return finish(request, AutoStartAction.REFUSE, "runtime_busy", snapshot)
            }
            true
        } else false
        val generation = runtimeState.currentGeneration()
        val episode = host.currentEpisode()
        // The episode-live flag is passed as false here, unlike the exhaustion path in submit,
        // which passes host.episodeLive().
        val result = admission.request(request.source, CascadeOwner.SERVICE, episode, generation, false)
        if (!result.granted) {
            joined.forEach { terminate(it, result.admission.marker) }
            // A runtime allocated above is failed again, so a refused admission does not leave the
            // generation half-started.
            rollback(allocated, generation, "admission_${result.admission.marker}")
            return finish(
                request,
                AutoStartAction.REFUSE,
                "admission_${result.admission.marker}",
                runtimeState.snapshot()
            )
        }
        val ticket = AutoDispatchTicket(dispatchIds.incrementAndGet(), request.requestId)
        val receipt = AutoCommitReceipt(request.requestId, episode, generation)
        val accepted = AcceptedAutoStart(request, receipt, result.token, joined, ticket)
        // The previous dispatch is retired before the new one is installed; retire's identity
        // check leaves liveDispatch untouched if it was already replaced.
        liveDispatch?.let { stale -> retire(stale, "superseded_by_${request.requestId}") }
        val requests = ArrayList<Long>(1 + joined.size).apply {
            add(request.requestId)
            addAll(joined)
        }
        val live = LiveDispatch(ticket, requests, episode, generation)
        // The new dispatch is installed before dispatchStart, so host callbacks made during
        // dispatch (bindAttempt, retainContinuation) find the ticket.
        liveDispatch = live
        val dispatched = try {
            host.dispatchStart(accepted)
        } finally {
            // The admission token is released whether dispatchStart returns or throws.
            admission.release(result.token, "auto_request_dispatched")
        }
        if (!dispatched) {
            // The identity check avoids clearing a dispatch that replaced this one during the host
            // call.
            if (liveDispatch === live) liveDispatch = null
            joined.forEach { terminate(it, "dispatch_refused") }
            rollback(allocated, generation, "dispatch_refused")
            return finish(request, AutoStartAction.REFUSE, "dispatch_refused", runtimeState.snapshot())
        }
        // Requests become ACCEPTED only after the host accepts the dispatch. On any refusal,
        // joined ids go TERMINAL here and the leader goes TERMINAL through finish. The receipts
        // carry the live dispatch's episode, generation and bound flag, so a bindAttempt made
        // during dispatchStart is kept.
        val liveReceipt = AutoCommitReceipt(request.requestId, live.episode, live.generation, live.bound)
        ledger.update(request.requestId, AutoRequestState.ACCEPTED, reasonPrefix, liveReceipt)
        sink.emit(AutoStartMarkers.receipt(liveReceipt, AutoRequestState.ACCEPTED, reasonPrefix))
        joined.forEach { requestId ->
            val joinedReceipt = AutoCommitReceipt(requestId, live.episode, live.generation, live.bound)
            ledger.update(requestId, AutoRequestState.ACCEPTED, "joined_${request.requestId}", joinedReceipt)
            sink.emit(
                AutoStartMarkers.receipt(
                    joinedReceipt,
                    AutoRequestState.ACCEPTED,
                    "joined_${request.requestId}"
                )
            )
        }
        val decision = AutoStartDecision(
            request,
            AutoStartAction.START,
            if (allocated) reasonPrefix else "${reasonPrefix}_live_runtime",
            runtimeState.snapshot().phase,
            liveReceipt
        )
        sink.emit(AutoStartMarkers.decision(decision))
        return decision
    }

    private fun rollback(allocated: Boolean, generation: Long, reason: String) {
        // Only a start that allocated the runtime rolls it back. The marker is emitted only when
        // failStart reports that it rolled back this generation.
        if (!allocated) return
        if (runtimeState.failStart(generation)) {
            sink.emit(
                "AUTO_START_ROLLBACK runtimeGeneration=$generation reason=$reason " +
                    "phase=${runtimeState.snapshot().phase.name.lowercase()}"
            )
        }
    }

    private fun join(
        request: AutoStartRequest,
        live: LiveDispatch,
        snapshot: VpnRuntimeState.Snapshot
    ): AutoStartDecision {
        // A repeated request id is not added twice, but its ledger entry and markers are written
        // again.
        if (!live.requests.contains(request.requestId)) live.requests += request.requestId
        val reason = "joined_dispatch_${live.ticket.dispatchId}"
        val receipt = AutoCommitReceipt(request.requestId, live.episode, live.generation, live.bound)
        ledger.update(request.requestId, AutoRequestState.ACCEPTED, reason, receipt)
        sink.emit(AutoStartMarkers.receipt(receipt, AutoRequestState.ACCEPTED, reason))
        val decision = AutoStartDecision(request, AutoStartAction.JOIN, reason, snapshot.phase, receipt)
        sink.emit(AutoStartMarkers.decision(decision))
        return decision
    }

    // Refusals are tested in order. Example: a group deferred during live episode 5, generation
    // 12, has fence 5/12 and prior 5/12. A connect at 5/12 is refused as prior_attempt, 4/12 as
    // older_episode, and 6/12 commits the leader and every joined id.
    private fun drainDeferredOnCommit(ownerEpisode: Long, runtimeGeneration: Long): Int {
        val pending = deferred ?: return 0
        val refusal = when {
            !pending.commitAnswerable -> "deferred_behind_teardown"
            runtimeGeneration < pending.fenceGeneration -> "older_generation"
            ownerEpisode < pending.fenceEpisode -> "older_episode"
            // A prior episode of -1 means no episode was running when the request was deferred,
            // which disables this check.
            pending.priorEpisode >= 0 && ownerEpisode == pending.priorEpisode -> "prior_attempt"
            else -> null
        }
        if (refusal != null) {
            sink.emit(
                "AUTO_DEFER_COMMIT_REFUSED requestId=${pending.leader.requestId} episode=$ownerEpisode " +
                    "runtimeGeneration=$runtimeGeneration fence=${pending.fenceEpisode}/${pending.fenceGeneration} " +
                    "prior=${pending.priorEpisode}/${pending.priorGeneration} reason=$refusal"
            )
            return 0
        }
        deferred = null
        val ids = ArrayList<Long>(1 + pending.joined.size).apply {
            add(pending.leader.requestId)
            addAll(pending.joined)
        }
        for (requestId in ids) {
            val receipt = AutoCommitReceipt(requestId, ownerEpisode, runtimeGeneration, true)
            ledger.update(requestId, AutoRequestState.COMMITTED, "connected_while_deferred", receipt)
            sink.emit(
                AutoStartMarkers.receipt(
                    receipt,
                    AutoRequestState.COMMITTED,
                    "connected_while_deferred"
                )
            )
        }
        // Returns the number of requests committed, leader included.
        return ids.size
    }

    // legs starts at 1 for the dispatching leg itself. bound stays false until bindAttempt
    // succeeds.
    private class LiveDispatch(
        val ticket: AutoDispatchTicket,
        val requests: MutableList<Long>,
        var episode: Long,
        var generation: Long,
        var bound: Boolean = false,
        var legs: Int = 1
    )

    // The fences hold the highest episode and generation seen across all merged requests. prior*
    // stays -1 unless some merged request was deferred while an episode was running.
    private class Deferred(
        var leader: AutoStartRequest,
        var commitAnswerable: Boolean,
        var fenceEpisode: Long,
        var fenceGeneration: Long,
        var priorEpisode: Long,
        var priorGeneration: Long,
        val joined: MutableList<Long> = ArrayList()
    )

    // Either creates the group or merges into it. An explicit request displaces a non-explicit
    // leader, which moves into joined and is re-marked DEFERRED as joined_explicit.
    private fun defer(
        request: AutoStartRequest,
        reason: String,
        snapshot: VpnRuntimeState.Snapshot,
        commitAnswerable: Boolean
    ): AutoStartDecision {
        val pending = deferred
        val fenceEpisode = host.currentEpisode()
        val fenceGeneration = snapshot.generation
        val episodeRunning = host.episodeLive()
        val priorEpisode = if (episodeRunning) fenceEpisode else -1L
        val priorGeneration = if (episodeRunning) fenceGeneration else -1L
        if (pending == null) {
            deferred = Deferred(
                request, commitAnswerable, fenceEpisode, fenceGeneration, priorEpisode, priorGeneration
            )
        } else if (request.kind == AutoRequestKind.EXPLICIT && pending.leader.kind != AutoRequestKind.EXPLICIT) {
            pending.joined += pending.leader.requestId
            ledger.update(pending.leader.requestId, AutoRequestState.DEFERRED, "joined_explicit")
            pending.leader = request
        } else {
            pending.joined += request.requestId
        }
        /**
         * Applies only when merging. Example: fence 4/10 merged with 5/10 becomes 5/10, and one
         * request with commitAnswerable=false makes the whole group unanswerable.
         */
        pending?.let {
            it.commitAnswerable = it.commitAnswerable && commitAnswerable
            it.fenceEpisode = max(it.fenceEpisode, fenceEpisode)
            it.fenceGeneration = max(it.fenceGeneration, fenceGeneration)
            // The latest fence attempt is the one whose own replacement
            // commit should not adopt the deferred auto as a duplicate.
            if (priorEpisode > it.priorEpisode) {
                it.priorEpisode = priorEpisode
                it.priorGeneration = priorGeneration
            }
        }
        return finish(request, AutoStartAction.DEFER, reason, snapshot)
    }

    // The receipt is issued already bound, at the current episode and the snapshot's generation.
    // Its state is COMMITTED if the host reports a settled connection, otherwise OBSERVING.
    private fun observe(
        request: AutoStartRequest,
        reason: String,
        snapshot: VpnRuntimeState.Snapshot
    ): AutoStartDecision {
        val receipt = AutoCommitReceipt(
            request.requestId,
            host.currentEpisode(),
            snapshot.generation,
            true
        )
        val state = if (host.settledConnection()) AutoRequestState.COMMITTED else AutoRequestState.OBSERVING
        ledger.update(request.requestId, state, reason, receipt)
        sink.emit(AutoStartMarkers.receipt(receipt, state, reason))
        val decision = AutoStartDecision(request, AutoStartAction.OBSERVE, reason, snapshot.phase, receipt)
        sink.emit(AutoStartMarkers.decision(decision))
        return decision
    }

    // Maps the action to its ledger state and emits a decision without a receipt. The REFUSE paths
    // in start end here, so the leader goes TERMINAL.
    private fun finish(
        request: AutoStartRequest,
        action: AutoStartAction,
        reason: String,
        snapshot: VpnRuntimeState.Snapshot
    ): AutoStartDecision {
        val state = when (action) {
            AutoStartAction.START, AutoStartAction.JOIN -> AutoRequestState.ACCEPTED
            AutoStartAction.DEFER -> AutoRequestState.DEFERRED
            AutoStartAction.RECHECK -> AutoRequestState.OBSERVING
            AutoStartAction.OBSERVE -> AutoRequestState.OBSERVING
            AutoStartAction.REFUSE -> AutoRequestState.TERMINAL
        }
        ledger.update(request.requestId, state, reason)
        val decision = AutoStartDecision(request, action, reason, snapshot.phase, null)
        sink.emit(AutoStartMarkers.decision(decision))
        return decision
    }

    // Only updates the ledger. No marker is emitted for the terminated id.
    private fun terminate(requestId: Long, reason: String) {
        ledger.update(requestId, AutoRequestState.TERMINAL, reason)
    }
}
