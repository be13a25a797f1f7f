/*
 * Runs a recovery state machine for network changes. An event arms a warm attempt, the caller
 * starts it with beginAttempt and reports back through onAttemptResult, and that either settles as
 * recovered, rearms (a skip retry or a cold grace attempt), or falls back. The armed and running
 * flags mark the two phases of a burst. Every public method is synchronized, so the shared fields
 * change together.
 */
package com.soltanex

/**
 * Tracks network events and recovery attempts.  Every new event and every
 * cancel bumps the generation, so callers holding an older generation are
 * answered with "stale-generation" and cannot act on the current burst.
 */
class HysteriaWarmRecoveryPolicy @JvmOverloads constructor(
    private val armDelayMs: Long = DEFAULT_ARM_DELAY_MS,
    private val coalesceWindowMs: Long = DEFAULT_COALESCE_WINDOW_MS,
    private val duplicateWindowMs: Long = DEFAULT_DUPLICATE_WINDOW_MS,
    private val graceDelayMs: Long = DEFAULT_GRACE_DELAY_MS,
    private val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
    private val skipRetryDelayMs: Long = DEFAULT_SKIP_RETRY_DELAY_MS,
    private val maxSkips: Int = DEFAULT_MAX_SKIPS
) {
    sealed class Decision {
        data class Arm(
            val generation: Long,
            val delayMs: Long,
            val warm: Boolean,
            val rearmed: Boolean,
            val reason: String
        ) : Decision()

        data class Recovered(
            val generation: Long,
            val attempt: Int,
            val afterWarmFailure: Boolean
        ) : Decision()

        data class Fallback(val generation: Long, val attempts: Int, val reason: String) :
            Decision()

        data class Ignored(val cause: String) : Decision()
    }

    enum class AttemptOutcome { RECOVERED, FAILED, SKIPPED }

    private var generation = 0L
    private var armed = false
    private var running = false
    private var attempts = 0
    private var skips = 0
    /**
     * Marks that the attempt budget was reached and a last grace attempt was armed; while it is
     * set, a failed cold attempt falls back with "attempts-exhausted".
     */
    private var finalGraceArmed = false
    private var burstStartedMs = 0L
    private var armedDeadlineMs = 0L
    private var armedWarm = false
    private var armedRearmed = false
    private var runningWarm = false
    private var armedReason = ""
    private var identity: String? = null
    /**
     * The identity and time of the last settle, used to drop repeat events for duplicateWindowMs;
     * both start unset, so the first event is never a duplicate.
     */
    private var settledIdentity: String? = null
    private var settledMs = 0L

    @JvmOverloads
    @Synchronized
    fun onNetworkEvent(
        identity: String,
        reason: String,
        nowMs: Long,
        force: Boolean = false
    ): Decision {
        // An event during an armed or running attempt joins that burst and is never dropped; a
        // negative age (clock went backwards) or force also disables dropping.
        val activeBurst = armed || running
        val age = nowMs - settledMs
        if (!force &&
            !activeBurst &&
            identity == settledIdentity &&
            age >= 0L &&
            age < duplicateWindowMs
        ) return Decision.Ignored("duplicate-identity")

        // Clearing running along with the generation bump makes an in-flight attempt's result come
        // back stale.
        generation++
        running = false
        // Only a fresh burst resets the start time and counters, so events inside a burst keep
        // counting toward maxAttempts.
        if (!activeBurst) {
            burstStartedMs = nowMs
            attempts = 0
            skips = 0
            finalGraceArmed = false
        }
        armed = true
        armedWarm = true
        armedRearmed = activeBurst
        armedReason = reason
        this.identity = identity
        // With defaults, a burst begun at 1000 and an event at 1500 gives min(1900, 2100) = 1900,
        // so the delay is 400.
        val coalescedDeadline = burstStartedMs + coalesceWindowMs
        val ordinaryDeadline = nowMs + armDelayMs
        armedDeadlineMs = if (activeBurst) minOf(coalescedDeadline, ordinaryDeadline)
            else ordinaryDeadline
        return Decision.Arm(
            generation,
            delayFrom(nowMs),
            true,
            activeBurst,
            reason
        )
    }

    @Synchronized
    fun pending(nowMs: Long): Decision = if (!armed) Decision.Ignored("idle")
    else Decision.Arm(
        generation,
        delayFrom(nowMs),
        armedWarm,
        armedRearmed,
        armedReason
    )

    @Synchronized
    fun hasPending(): Boolean = armed

    @Synchronized
    fun isCurrent(candidate: Long): Boolean = candidate == generation

    @Synchronized
    fun attemptCount(): Int = attempts

    @Synchronized
    fun beginAttempt(candidate: Long): Int {
        if (candidate != generation || !armed) return 0
        armed = false
        running = true
        runningWarm = armedWarm
        attempts++
        return attempts
    }

    @Synchronized
    fun onAttemptResult(
        candidate: Long,
        outcome: AttemptOutcome,
        nowMs: Long
    ): Decision {
        if (candidate != generation || !running) return Decision.Ignored("stale-generation")
        running = false
        if (outcome == AttemptOutcome.RECOVERED) {
            // afterWarmFailure holds whenever an earlier attempt of this burst failed, e.g. a cold
            // grace attempt succeeding as attempt 2.
            val finalAttempt = attempts
            settle(nowMs)
            return Decision.Recovered(
                generation,
                finalAttempt,
                afterWarmFailure = finalAttempt > 1
            )
        }
        if (outcome == AttemptOutcome.SKIPPED) {
            // A skipped attempt does not count against the attempt budget.
            attempts--
            if (skips < maxSkips) {
                skips++
                armed = true
                armedWarm = runningWarm
                armedRearmed = true
                armedDeadlineMs = nowMs + skipRetryDelayMs
                return Decision.Arm(
                    generation,
                    skipRetryDelayMs,
                    runningWarm,
                    true,
                    armedReason
                )
            }
        }
        // A failed cold attempt always ends the burst. With defaults: warm attempt 1 fails, cold
        // attempt 2 fails, giving "grace-exhausted" with 2 attempts.
        if (!runningWarm) {
            val finalAttempt = attempts
            val exhausted = finalGraceArmed
            settle(nowMs)
            return Decision.Fallback(
                generation,
                attempts = finalAttempt,
                reason = if (exhausted) "attempts-exhausted" else "grace-exhausted"
            )
        }
        if (attempts >= maxAttempts && finalGraceArmed) {
            val finalAttempt = attempts
            settle(nowMs)
            return Decision.Fallback(
                generation,
                finalAttempt,
                "attempts-exhausted"
            )
        }
        // A warm failure arms a cold grace attempt; reaching maxAttempts here makes it the final
        // grace.
        if (attempts >= maxAttempts) finalGraceArmed = true
        armed = true
        armedWarm = false
        armedRearmed = false
        armedDeadlineMs = nowMs + graceDelayMs
        return Decision.Arm(
            generation,
            graceDelayMs,
            false,
            false,
            armedReason
        )
    }

    @Synchronized
    fun onAttemptResult(
        candidate: Long,
        recovered: Boolean,
        nowMs: Long
    ): Decision = onAttemptResult(
        candidate,
        if (recovered) AttemptOutcome.RECOVERED else AttemptOutcome.FAILED,
        nowMs
    )

    @Synchronized
    fun cancel(reason: String): Long {
        generation++
        armed = false
        running = false
        attempts = 0
        skips = 0
        finalGraceArmed = false
        identity = null
        settledIdentity = null
        settledMs = 0L
        armedReason = reason
        return generation
    }

    /**
     * Clamps the time left to the deadline to between 0 and the larger of armDelayMs and
     * graceDelayMs; with defaults, 1000 ms left reports 700.
     */
    private fun delayFrom(nowMs: Long): Long {
        val remaining = armedDeadlineMs - nowMs
        if (remaining <= 0L) return 0L
        val base = if (armDelayMs > graceDelayMs) armDelayMs else graceDelayMs
        return if (remaining > base) base else remaining
    }

    /**
     * Shared by recovery and fallback; callers clear running before calling it.
     */
    private fun settle(nowMs: Long) {
        settledIdentity = identity
        settledMs = nowMs
        attempts = 0
        skips = 0
        finalGraceArmed = false
    }

    companion object {
        const val DEFAULT_ARM_DELAY_MS = 600L
        const val DEFAULT_COALESCE_WINDOW_MS = 900L
        const val DEFAULT_DUPLICATE_WINDOW_MS = 3_000L
        const val DEFAULT_GRACE_DELAY_MS = 700L
        const val DEFAULT_MAX_ATTEMPTS = 3
        const val DEFAULT_MAX_SKIPS = 3
        const val DEFAULT_SKIP_RETRY_DELAY_MS = 300L
    }
}
