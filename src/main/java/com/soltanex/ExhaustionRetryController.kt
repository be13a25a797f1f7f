package com.soltanex

/**
 * Pure decision state for exhaustion retries.
 *
 * It decides when exhaustion starts a new holding episode, whether a trigger may run (at most
 * one attempt in flight), and how a finished attempt settles: arm the next timed wait, park
 * until an external event, or rerun at once for a pending config change.
 *
 * It performs no timing, no scheduling and no Android call; callers supply the timestamps.
 *
 * Timer admission is fenced by the [Arm.token] it was armed with: every admitted run, new
 * arm and cancellation bumps the token, so an older timer is stale.
 */
class ExhaustionRetryController @JvmOverloads constructor(
    /** Delay in ms before each timed attempt; its length caps the timed attempts. */
    private val schedule: LongArray = ExhaustionHoldPolicy.TIMED_BACKOFF_MS,
    /** Minimum spacing between an earlier attempt and one admitted by a network/wake event. */
    private val minEventSpacingMs: Long = ExhaustionHoldPolicy.MIN_EVENT_SPACING_MS,
) {
    enum class Trigger(val marker: String) {
        /** The armed wait elapsed. */
        TIMER("timer"),
        /** Default physical network changed. */
        NETWORK("network"),
        /** Android wakeup job ran. */
        WAKEJOB("wakejob"),
        /** Current config may have changed. */
        CONFIG("config"),
    }

    enum class Admission {
        /** The caller now owns the single in-flight attempt. */
        RUN,
        /** The same episode is retained; a CONFIG trigger during a run queues one rerun. */
        COALESCED,
        /** A timer presented a token that has since been superseded. */
        STALE,
        /** No attempt episode is live. */
        IDLE,
    }

    data class Arm(val generation: Long, val token: Long, val attempt: Int, val delayMs: Long)

    private var generation = 0L
    private var armToken = 0L
    private var attempts = 0
    private var coalesced = 0
    private var holding = false
    private var running = false
    private var waitingForEvent = false
    private var configPending = false
    private var lastAttemptMs = 0L

    @get:Synchronized val isHolding: Boolean get() = holding
    @Synchronized fun generation(): Long = generation
    @Synchronized fun attempts(): Int = attempts
    @Synchronized fun coalescedCount(): Int = coalesced
    @get:Synchronized val isRunning: Boolean get() = running
    @get:Synchronized val isWaitingForEvent: Boolean get() = waitingForEvent
    @get:Synchronized val isConfigPending: Boolean get() = configPending

    @Synchronized
    fun enter(nowMs: Long): Arm? {
        // A second exhaustion while holding starts no new episode and arms no second timer.
        if (holding) return null
        holding = true
        // Each episode gets a fresh generation, which every Arm of that episode carries.
        generation++
        attempts = 0
        coalesced = 0
        running = false
        waitingForEvent = false
        configPending = false
        // Event spacing counts from entry, so a network event within minEventSpacingMs of entering
        // is coalesced.
        lastAttemptMs = nowMs
        // Any timer from an earlier episode is now stale. The first arm uses schedule[0], so
        // schedule must be non-empty.
        armToken++
        return Arm(generation, armToken, 1, schedule[0])
    }

    /**
     * Admit, coalesce, or reject an exhaustion trigger. Timers must present the token of the
     * current arm. Network/WakeJob events obey the minimum event spacing; timers and CONFIG
     * are not spaced.
     */
    @Synchronized
    fun admit(trigger: Trigger, nowMs: Long, timerToken: Long? = null): Admission {
        if (!holding) return Admission.IDLE
        if (trigger == Trigger.TIMER) {
            // Checked before the running test, so a stale timer is never counted as coalesced.
            if (timerToken == null || timerToken != armToken) return Admission.STALE
        }
        if (running) {
            coalesced++
            if (trigger == Trigger.CONFIG) configPending = true
            return Admission.COALESCED
        }
        // With the default 5_000 ms spacing and the last attempt at 10_000, an event at 14_000
        // coalesces and one at 15_000 runs.
        if (trigger != Trigger.TIMER && trigger != Trigger.CONFIG && nowMs - lastAttemptMs < minEventSpacingMs) {
            coalesced++
            return Admission.COALESCED
        }
        running = true
        waitingForEvent = false
        configPending = false
        attempts++
        lastAttemptMs = nowMs
        // Whatever timer was armed is now stale, even when an event rather than that timer started
        // the run.
        armToken++
        return Admission.RUN
    }

    /** Convenience overload for callers with no timer token. */
    fun admit(trigger: Trigger, nowMs: Long): Admission = admit(trigger, nowMs, null)

    enum class SettleResult {
        IGNORED,
        ARMED,
        CAPPED,
        CONFIG_PENDING,
    }

    data class Settlement(val result: SettleResult, val arm: Arm? = null)

    @Synchronized
    fun finish(nowMs: Long, attempt: Int): Settlement {
        /**
         * A finish for any attempt but the latest admitted one is ignored.
         */
        if (!holding || !running || attempt != attempts) {
            return Settlement(SettleResult.IGNORED)
        }
        running = false
        lastAttemptMs = nowMs
        if (configPending) {
            // A config change arrived during the attempt: rerun without delay.
            configPending = false
            waitingForEvent = false
            // This rerun is not limited by the schedule length.
            armToken++
            return Settlement(
                SettleResult.CONFIG_PENDING,
                Arm(generation, armToken, attempts + 1, 0L),
            )
        }
        /**
         * With a 3-entry schedule, the third finish returns CAPPED. No valid token remains, so
         * only NETWORK, WAKEJOB or CONFIG can admit.
         */
        return if (attempts >= schedule.size) {
            // Timed schedule exhausted: wait for an external event.
            waitingForEvent = true
            Settlement(SettleResult.CAPPED)
        } else {
            // After attempt n, the wait before attempt n + 1 is schedule[n].
            armToken++
            Settlement(
                SettleResult.ARMED,
                Arm(generation, armToken, attempts + 1, schedule[attempts]),
            )
        }
    }

    /** Caller-initiated or scheduler-initiated disengagement. */
    @Synchronized
    fun cancel(): Boolean {
        // Generation is kept, so the next enter still gets a new one.
        if (!holding) return false
        holding = false
        running = false
        waitingForEvent = false
        configPending = false
        attempts = 0
        coalesced = 0
        // Invalidate any timer armed for the cancelled episode.
        armToken++
        return true
    }
}
