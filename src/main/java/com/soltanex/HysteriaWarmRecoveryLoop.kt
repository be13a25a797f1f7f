package com.soltanex

/**
 * Android orchestrator for the warm recovery policy. The pure policy
 * decides timing, epoch supersession, bounded retry, and single-shot fallback.
 * This loop only bridges those decisions to one bounded Hysteria attempt, warm
 * data validation through the feedback gate, or, after the policy's finite
 * exhaustion, the destructive fallback bridge.
 */
class HysteriaWarmRecoveryLoop(
    private val policy: HysteriaWarmRecoveryPolicy,
    private val actions: Actions,
    private val clock: Clock,
    private val park: Park,
    private val log: Log,
    /** Stop-reason checkpoint granularity for a single warm attempt. */
    private val warmSliceMs: Long = DEFAULT_WARM_SLICE_MS,
    /** Upper bound on the wait for a single warm attempt. */
    private val warmCapMs: Long = DEFAULT_WARM_CAP_MS
) {
    /** Application boundary for all Android side effects. */
    interface Actions {
        /** One bounded Hysteria transport cycle. */
        fun hysteriaCycle(): Boolean

        /** Checks whether data flow has recovered. */
        fun probeRecovered(): Boolean

        /** Starts warm data validation and returns a handle to wait on. */
        fun startWarm(reason: String): WarmHandle

        /** Generation of the currently built runtime, for stale-fallback fencing. */
        fun runtimeGeneration(): Long

        fun runtimeIsCurrent(generation: Long): Boolean

        /** True while the runtime is being torn down. */
        fun runtimeTearingDown(): Boolean

        /** The service's destructive fallback bridge. */
        fun bridgeFallback(reason: String)

        fun userWantsOn(): Boolean

        fun serviceRunning(): Boolean
    }

    fun interface Clock {
        fun nowMs(): Long
    }

    fun interface Park {
        /** Returns false when the sleep was interrupted. */
        fun sleep(ms: Long): Boolean
    }

    fun interface Log {
        fun line(message: String)
    }

    fun interface WarmHandle {
        /**
         * Null means the timeout elapsed before the gate decided.
         */
        fun await(timeoutMs: Long): HysteriaWarmGate.Outcome?
    }

    /**
     * Drains the current epoch until the policy has nothing pending, the
     * service stops, the user turns it off, or a sleep is interrupted.
     */
    fun run() {
        while (true) {
            episodeBlocker()?.let {
                policy.cancel(it)
                log.line("VPNR_HYWARM cancel cause=$it")
                return
            }
            // Any decision other than Arm means nothing is pending, so the run ends.
            val arm = policy.pending(clock.nowMs()) as? HysteriaWarmRecoveryPolicy.Decision.Arm
                ?: return
            // A zero delay skips parking. On an interrupted sleep the loop returns without calling
            // policy.cancel.
            if (arm.delayMs > 0L && !park.sleep(arm.delayMs)) {
                log.line("VPNR_HYWARM cancel cause=interrupted")
                return
            }
            // Captured before the cycle so that later checks can tell whether the runtime was
            // rebuilt while this attempt was running.
            val runtimeGeneration = actions.runtimeGeneration()
            val attempt = policy.beginAttempt(arm.generation)
            // Zero means the policy started no attempt for this generation, so the loop goes back
            // and asks the policy what is pending.
            if (attempt == 0) continue

            // A failed cycle goes straight to the fallback bridge and bypasses report.
            if (!actions.hysteriaCycle()) {
                bridgeAfterFailedCycle(arm, attempt, runtimeGeneration)
                continue
            }

            val outcome = when {
                arm.warm -> runWarm(arm, attempt, runtimeGeneration)
                actions.probeRecovered() -> HysteriaWarmRecoveryPolicy.AttemptOutcome.RECOVERED
                else -> HysteriaWarmRecoveryPolicy.AttemptOutcome.FAILED
            }
            report(arm, attempt, runtimeGeneration, outcome)
        }
    }

    /**
     * Set only by runWarm and read and cleared by report within the same loop pass.
     */
    private var skipCause: String? = null

    private fun bridgeAfterFailedCycle(
        arm: HysteriaWarmRecoveryPolicy.Decision.Arm,
        attempt: Int,
        runtimeGeneration: Long
    ) {
        if (destructiveBlocker(arm.generation, runtimeGeneration)?.also { blocker ->
                log.line("VPNR_HYWARM fallback-skip gen=${arm.generation} cause=$blocker")
            } != null) {
            // Reported as RECOVERED even though no fallback ran, so the policy closes this attempt
            // the same way as after a bridged fallback.
            policy.onAttemptResult(
                arm.generation,
                HysteriaWarmRecoveryPolicy.AttemptOutcome.RECOVERED,
                clock.nowMs()
            )
            return
        }
        log.line("VPNR_HYWARM bridged gen=${arm.generation} attempt=$attempt reason=${arm.reason}")
        actions.bridgeFallback(arm.reason)
        policy.onAttemptResult(
            arm.generation,
            HysteriaWarmRecoveryPolicy.AttemptOutcome.RECOVERED,
            clock.nowMs()
        )
    }

    private fun runWarm(
        arm: HysteriaWarmRecoveryPolicy.Decision.Arm,
        attempt: Int,
        runtimeGeneration: Long
    ): HysteriaWarmRecoveryPolicy.AttemptOutcome {
        if (!actions.runtimeIsCurrent(runtimeGeneration)) {
            skipCause = "runtime-rebuilt"
            return HysteriaWarmRecoveryPolicy.AttemptOutcome.SKIPPED
        }
        if (actions.runtimeTearingDown()) {
            skipCause = "runtime-teardown"
            return HysteriaWarmRecoveryPolicy.AttemptOutcome.SKIPPED
        }
        val handle = actions.startWarm(reason = "netchange-${arm.reason}")
        var waited = 0L
        while (waited < warmCapMs) {
            // The last slice is clamped to the remaining cap. For example, a cap of 1000 with a
            // slice of 300 waits 300, 300, 300, then 100.
            val slice = minOf(warmSliceMs, warmCapMs - waited)
            when (val outcome = handle.await(slice)) {
                null -> {
                    waited += slice
                    // Supersession and stop conditions are checked only after a slice times out. A
                    // gate decision is returned as soon as it arrives.
                    if (!policy.isCurrent(arm.generation) || episodeBlocker() != null) {
                        log.line(
                            "VPNR_HYWARM superseded gen=${arm.generation} " +
                                "attempt=$attempt waitedMs=$waited"
                        )
                        skipCause = "superseded"
                        return HysteriaWarmRecoveryPolicy.AttemptOutcome.SKIPPED
                    }
                }
                HysteriaWarmGate.Outcome.PASS -> return HysteriaWarmRecoveryPolicy.AttemptOutcome.RECOVERED
                HysteriaWarmGate.Outcome.FAIL -> return HysteriaWarmRecoveryPolicy.AttemptOutcome.FAILED
                HysteriaWarmGate.Outcome.SKIPPED -> {
                    skipCause = "warm-in-flight"
                    return HysteriaWarmRecoveryPolicy.AttemptOutcome.SKIPPED
                }
                HysteriaWarmGate.Outcome.STALE -> {
                    skipCause = "runtime-rebuilt"
                    return HysteriaWarmRecoveryPolicy.AttemptOutcome.SKIPPED
                }
            }
        }
        // The full cap elapsed with no gate decision, so this counts as a failed attempt.
        log.line("VPNR_HYWARM warm-timeout gen=${arm.generation} attempt=$attempt waitedMs=$waited")
        return HysteriaWarmRecoveryPolicy.AttemptOutcome.FAILED
    }

    private fun report(
        arm: HysteriaWarmRecoveryPolicy.Decision.Arm,
        attempt: Int,
        runtimeGeneration: Long,
        outcome: HysteriaWarmRecoveryPolicy.AttemptOutcome
    ) {
        // Cleared before reporting so that a cause from an earlier attempt is never logged with a
        // later one.
        val skipReason = skipCause
        skipCause = null
        when (val next = policy.onAttemptResult(arm.generation, outcome, clock.nowMs())) {
            is HysteriaWarmRecoveryPolicy.Decision.Recovered -> {
                val marker = if (arm.warm) "recovered" else "recovered-before-fallback"
                log.line("VPNR_HYWARM $marker gen=${next.generation} attempt=${next.attempt} reason=${arm.reason}")
            }
            is HysteriaWarmRecoveryPolicy.Decision.Arm -> {
                val skipped = outcome == HysteriaWarmRecoveryPolicy.AttemptOutcome.SKIPPED
                val marker = if (skipped) "skipped" else "retry"
                // A retry arms the next attempt number. A skipped attempt is re-armed under the
                // same number.
                val reportedAttempt = if (skipped) attempt else attempt + 1
                val cause = if (skipped) " cause=${skipReason ?: "unknown"}" else ""
                log.line(
                    "VPNR_HYWARM $marker gen=${next.generation} attempt=$reportedAttempt " +
                        "delayMs=${next.delayMs} warm=${next.warm}$cause"
                )
            }
            is HysteriaWarmRecoveryPolicy.Decision.Fallback -> {
                // Uses the runtime generation captured before the attempt, so a rebuild during the
                // attempt blocks the fallback.
                if (destructiveBlocker(next.generation, runtimeGeneration)?.also { blocker ->
                        log.line("VPNR_HYWARM fallback-skip gen=${next.generation} cause=$blocker")
                    } == null) {
                    log.line(
                        "VPNR_HYWARM fallback-after-exhaustion gen=${next.generation} " +
                            "attempts=${next.attempts} cause=${next.reason}"
                    )
                    // The bridge receives the reason from the arm that exhausted its attempts, not
                    // the policy's fallback reason.
                    actions.bridgeFallback(arm.reason)
                }
            }
            is HysteriaWarmRecoveryPolicy.Decision.Ignored -> {
                log.line("VPNR_HYWARM stale gen=${arm.generation} cause=${next.cause}")
            }
        }
    }

    /**
     * Checks run in order, and the first one that matches is the cause that gets logged.
     */
    private fun destructiveBlocker(generation: Long, runtimeGeneration: Long): String? = when {
        !policy.isCurrent(generation) -> "newer-network-event"
        !actions.runtimeIsCurrent(runtimeGeneration) -> "runtime-rebuilt"
        actions.runtimeTearingDown() -> "runtime-teardown"
        !actions.serviceRunning() -> "service-stopped"
        !actions.userWantsOn() -> "user-off"
        else -> null
    }

    /**
     * Only the service and user checks apply here. These can end the whole run, whereas generation
     * and runtime checks only block a destructive step.
     */
    private fun episodeBlocker(): String? = when {
        !actions.serviceRunning() -> "service-stopped"
        !actions.userWantsOn() -> "user-off"
        else -> null
    }

    companion object {
        /** Default upper bound on the wait for one warm attempt. */
        const val DEFAULT_WARM_CAP_MS: Long = 15_000L

        /** Default wait slice between stop-condition checks. */
        const val DEFAULT_WARM_SLICE_MS: Long = 250L
    }
}
