package com.soltanex

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Pure policy primitives for the cellular → Wi-Fi handover hold-down.
 */
object HandoverProbePolicy {
    /** Bounds for the legacy path that runs without a shared deadline. */
    const val LEGACY_FRESH_ATTEMPT_MS = 2_000L
    const val LEGACY_STANDBY_ATTEMPT_MS = 1_000L
    const val LEGACY_STANDBY_BUDGET_MS = 3_000L

    /** Shared wall-clock budget and the reserve kept for the fresh attempt. */
    const val TOTAL_BUDGET_MS = 3_000L
    const val FRESH_RESERVE_MS = 1_500L
    const val STANDBY_SUB_BUDGET_MS = 1_200L
    const val RETRY_DELAY_MS = 100L
    const val MIN_ATTEMPT_MS = 200L
    const val STANDBY_ATTEMPT_MS = 400L
    const val FRESH_ATTEMPT_MS = 1_000L

    /** Remainder below which a retry continuation is not adopted. */
    const val MIN_USEFUL_BUDGET_MS = 1_500L

    const val BIND_GRACE_MS = 1_500L
    /** Budget granted by a renewal; at most [MAX_RENEWALS] per window. */
    const val RENEWAL_BUDGET_MS = TOTAL_BUDGET_MS
    const val MAX_RENEWALS = 1

    /** Reason for aborting a probe. */
    enum class AbortStage(val marker: String) {
        INTERRUPTED("interrupted"),
        EPISODE_SUPERSEDED("episode_superseded"),
        NETWORK_SUPERSEDED("network_superseded"),
        PHYSICAL_CHANGED("physical_changed")
    }

    /**
     * Standby deadline carved from the shared deadline, keeping
     * [FRESH_RESERVE_MS] for the fresh attempt and never exceeding
     * [STANDBY_SUB_BUDGET_MS]. Returns null when less than [MIN_ATTEMPT_MS]
     * would remain. Without a shared deadline the full 3 s budget applies.
     */
    @JvmStatic
    fun standbyDeadlineMs(sharedDeadlineMs: Long?, nowMs: Long): Long? {
        // Without a shared deadline, the standby deadline is always now + TOTAL_BUDGET_MS, and no
        // fresh reserve is held back.
        if (sharedDeadlineMs == null) return nowMs + TOTAL_BUDGET_MS
        // With the shared deadline 3000 ms away, 3000 - 1500 leaves 1500, capped to 1200, so
        // standby ends at now + 1200. With it 1600 ms away, only 100 ms remains, which is below
        // the 200 ms minimum, so the result is null.
        val available = sharedDeadlineMs - nowMs - FRESH_RESERVE_MS
        if (available < MIN_ATTEMPT_MS) return null
        return nowMs + minOf(STANDBY_SUB_BUDGET_MS, available)
    }

    /**
     * Time left before [deadlineMs] capped at [capMs], or null when less than
     * [MIN_ATTEMPT_MS] remains.
     */
    @JvmStatic
    fun attemptTimeoutMs(deadlineMs: Long, nowMs: Long, capMs: Long): Int? {
        val remaining = deadlineMs - nowMs
        // A remainder of 150 ms gives null. A remainder of 700 ms with a 1000 ms cap gives 700.
        // The cap bounds the value before toInt, so the Int is never larger than capMs.
        return if (remaining < MIN_ATTEMPT_MS) null else minOf(remaining, capMs).toInt()
    }

    enum class FreshProbeDecision {
        /** Run an attempt with the step's timeout. */
        ATTEMPT,
        /** The shared deadline leaves less than a minimum attempt. */
        DEADLINE_EXHAUSTED,
        /** No shared deadline and the single legacy attempt already ran. */
        LEGACY_COMPLETE
    }

    data class FreshProbeStep(
        val decision: FreshProbeDecision,
        val timeoutMs: Int?
    )

    /**
     * Next fresh-probe step. Without a shared deadline only one legacy attempt
     * runs.
     */
    @JvmStatic
    fun freshProbeStep(sharedDeadlineMs: Long?, nowMs: Long, attempts: Int): FreshProbeStep {
        if (sharedDeadlineMs == null) {
            // Any nonzero attempt count ends the legacy path, so it never makes more than one
            // attempt.
            return if (attempts == 0) {
                FreshProbeStep(FreshProbeDecision.ATTEMPT, LEGACY_FRESH_ATTEMPT_MS.toInt())
            } else {
                FreshProbeStep(FreshProbeDecision.LEGACY_COMPLETE, null)
            }
        }
        /**
         * With 1300 ms left, the attempt gets 1000 ms. With 150 ms left, the deadline counts as
         * exhausted.
         */
        val timeout = attemptTimeoutMs(sharedDeadlineMs, nowMs, FRESH_ATTEMPT_MS)
            ?: return FreshProbeStep(FreshProbeDecision.DEADLINE_EXHAUSTED, null)
        return FreshProbeStep(FreshProbeDecision.ATTEMPT, timeout)
    }

    const val STAGE_DEADLINE_NO_ATTEMPT = "deadline_exhausted_no_attempt"
    const val STAGE_DEADLINE_EXHAUSTED = "deadline_exhausted"

    /**
     * Stage recorded when the deadline fires. A fire before any attempt gets
     * its own marker; otherwise the probe stage is appended when known.
     */
    @JvmStatic
    @JvmOverloads
    fun deadlineStage(attempts: Int, probeStage: String? = null): String = when {
        // The no-attempt marker also starts with the deadline_exhausted prefix. blamesEndpoint
        // therefore has to exclude it by exact match, and this check has to stay ahead of the
        // prefix case.
        attempts <= 0 -> STAGE_DEADLINE_NO_ATTEMPT
        probeStage != null -> "${STAGE_DEADLINE_EXHAUSTED}_$probeStage"
        else -> STAGE_DEADLINE_EXHAUSTED
    }

    /** True for deadline stages except the no-attempt marker. */
    @JvmStatic
    fun blamesEndpoint(stage: String): Boolean =
        stage != STAGE_DEADLINE_NO_ATTEMPT && stage.startsWith(STAGE_DEADLINE_EXHAUSTED)

    enum class NoAttemptOutcome(val marker: String) {
        KEEP_LIVE("keep_live"),
        CONTINUE("continue"),
        WALK_ON("walk_on"),
        SETTLE("settle")
    }

    /**
     * Outcome when no endpoint attempt has started: settle if the user turned
     * off or the generation is stale, keep a live committed plane, otherwise
     * continue until the renewals are used up and then walk on.
     */
    @JvmStatic
    fun noAttemptOutcome(
        committedPlaneLive: Boolean,
        userWantsOn: Boolean,
        generationCurrent: Boolean,
        renewalsUsed: Int
    ): NoAttemptOutcome = when {
        // Settling comes before keeping a live plane, so a stale generation or a user turning off
        // wins even when the plane is live.
        !userWantsOn || !generationCurrent -> NoAttemptOutcome.SETTLE
        committedPlaneLive -> NoAttemptOutcome.KEEP_LIVE
        renewalsUsed < MAX_RENEWALS -> NoAttemptOutcome.CONTINUE
        else -> NoAttemptOutcome.WALK_ON
    }

    enum class PlaneEvidence(val marker: String) {
        TORNDOWN("torndown"),
        STRUCTURAL_UNPROVEN("structural_unproven"),
        COALESCED("coalesced")
    }

    /**
     * Classify the observed plane: torn down unless structural, coalesced when
     * also coalesced, otherwise structural but unproven.
     */
    @JvmStatic
    fun planeEvidence(structural: Boolean, coalesced: Boolean): PlaneEvidence =
        if (!structural) PlaneEvidence.TORNDOWN
        else if (coalesced) PlaneEvidence.COALESCED
        else PlaneEvidence.STRUCTURAL_UNPROVEN

    /** Coalesced evidence needs no socket probe. */
    @JvmStatic
    fun keepsWithoutProbe(evidence: PlaneEvidence): Boolean =
        evidence == PlaneEvidence.COALESCED

    enum class Retention {
        RETAIN,
        DROP_INTERRUPTED,
        DROP_UNBOUND,
        DROP_TRANSPORT_EPOCH
    }

    /**
     * Whether a bound handle is retained; an interruption or a changed
     * transport epoch drops it before the binding is considered.
     */
    @JvmStatic
    @JvmOverloads
    fun retention(
        portBound: Boolean,
        interrupted: Boolean,
        sameTransportEpoch: Boolean = true
    ): Retention = when {
        // Interruption is checked before the transport epoch, and both are checked before binding.
        // A bound port is kept only when neither applies.
        interrupted -> Retention.DROP_INTERRUPTED
        !sameTransportEpoch -> Retention.DROP_TRANSPORT_EPOCH
        !portBound -> Retention.DROP_UNBOUND
        else -> Retention.RETAIN
    }

    /**
     * Open a window only for a cellular-to-Wi-Fi transition with a non-blank
     * physical identity.
     */
    @JvmStatic
    fun arm(
        handoverId: Long,
        previous: PhysicalNetworkInfo.Transport?,
        next: PhysicalNetworkInfo.Transport,
        identity: String,
        nowMs: Long
    ): ArmResult {
        // A null previous transport is also skipped, since only exactly cellular followed by Wi-Fi
        // arms.
        if (previous != PhysicalNetworkInfo.Transport.CELLULAR ||
            next != PhysicalNetworkInfo.Transport.WIFI
        ) {
            return ArmResult(ArmStatus.SKIPPED_NOT_CELL_TO_WIFI, null)
        }
        if (identity.isBlank()) return ArmResult(ArmStatus.SKIPPED_NO_IDENTITY, null)

        // The deadline is TOTAL_BUDGET_MS after arming.
        val window = HandoverProbeWindow(
            handoverId,
            identity,
            nowMs,
            nowMs + TOTAL_BUDGET_MS)
        return ArmResult(ArmStatus.ARMED, window)
    }

    /**
     * Outcome of one arming attempt:
     *   - [ARMED]: a window opened.
     *   - [SKIPPED_NOT_CELL_TO_WIFI]: the transition is not exactly
     *     cellular → Wi-Fi.
     *   - [SKIPPED_NO_IDENTITY]: a cellular → Wi-Fi transition whose physical
     *     identity is blank.
     */
    enum class ArmStatus(val marker: String) {
        ARMED("armed"),
        SKIPPED_NOT_CELL_TO_WIFI("not_cell_to_wifi"),
        SKIPPED_NO_IDENTITY("no_identity")
    }

    data class ArmResult(val status: ArmStatus, val window: HandoverProbeWindow?)

    /** Outcome of matching a request against an open window. */
    enum class AdoptionStatus(val marker: String) {
        ADOPTED("adopted"),
        ABSENT("absent"),
        RENEWED("renewed"),
        EXPIRED("expired"),
        IDENTITY_CHANGED("identity_changed"),
        NOT_WIFI("not_wifi"),
        UNRELATED_EPISODE("unrelated_episode")
    }

    data class AdoptionResult @JvmOverloads constructor(
        val status: AdoptionStatus,
        val window: HandoverProbeWindow?,
        /** Time left before the deadline at the request, never negative. */
        val remainingBeforeMs: Long = 0
    )

    /**
     * Decide whether a request may use the window. A retry of the window's
     * episode that is past the deadline or has less than
     * [MIN_USEFUL_BUDGET_MS] left is renewed with a fresh budget up to
     * [MAX_RENEWALS] times; otherwise an expired window is closed at the
     * earlier of its deadline and now.
     */
    @JvmStatic
    fun adopt(
        window: HandoverProbeWindow?,
        episode: Long,
        retryFromEpisode: Long?,
        nowMs: Long,
        currentIdentity: String?,
        currentTransport: PhysicalNetworkInfo.Transport?
    ): AdoptionResult {
        if (window == null) return AdoptionResult(AdoptionStatus.ABSENT, null)
        /**
         * The identity check runs before the transport and episode checks. Either mismatch returns
         * no window, so the caller loses it.
         */
        if (currentIdentity != window.physicalIdentity) {
            return AdoptionResult(AdoptionStatus.IDENTITY_CHANGED, null)
        }
        if (currentTransport != PhysicalNetworkInfo.Transport.WIFI) {
            return AdoptionResult(AdoptionStatus.NOT_WIFI, null)
        }
        val unrelated = when {
            // A window whose episode is -1 counts as related to every request. When such a window
            // expires, it is dropped instead of being closed.
            window.episode == HandoverProbeWindow.PENDING_EPISODE -> false
            window.episode == episode -> false
            // A retry of the window's own episode is still related.
            retryFromEpisode == window.episode -> false
            else -> true
        }
        if (unrelated) return AdoptionResult(AdoptionStatus.UNRELATED_EPISODE, null)
        /**
         * This is measured before any renewal and clamped at 0. It is reported for adopted,
         * renewed and expired results alike.
         */
        val remainingBeforeMs = (window.deadlineMs - nowMs).coerceAtLeast(0)
        val continuesRetry = retryFromEpisode != null && retryFromEpisode == window.episode
        /**
         * A retry continuation with 1000 ms left is not adopted, because 1000 < 1500. It falls
         * through to renewal, or to expiry, even though the deadline has not passed. A non-retry
         * request with the same 1000 ms is adopted.
         */
        if (nowMs < window.deadlineMs && !(continuesRetry && remainingBeforeMs < MIN_USEFUL_BUDGET_MS)) {
            return AdoptionResult(
                AdoptionStatus.ADOPTED,
                window.copy(episode = episode),
                remainingBeforeMs)
        }
        // Only a retry continuation renews, at most MAX_RENEWALS times.
        if (continuesRetry && window.renewals < MAX_RENEWALS) {
            // A renewal restarts the window at now with a full 3000 ms and counts one renewal.
            // Since MAX_RENEWALS is 1, a second short retry expires.
            return AdoptionResult(
                AdoptionStatus.RENEWED,
                window.copy(
                    armedAtMs = nowMs,
                    deadlineMs = nowMs + RENEWAL_BUDGET_MS,
                    episode = episode,
                    renewals = window.renewals + 1),
                remainingBeforeMs)
        }
        val expired = if (window.episode == HandoverProbeWindow.PENDING_EPISODE) {
            null
        } else {
            // Clamping the deadline to now closes an early-expired window at once.
            // holdsPhysicalEvent then returns false because now is no longer before the deadline.
            window.copy(
                episode = episode,
                deadlineMs = minOf(window.deadlineMs, nowMs))
        }
        return AdoptionResult(AdoptionStatus.EXPIRED, expired, remainingBeforeMs)
    }

    /**
     * Whether a physical event is held by the open window: before the
     * deadline, for the window's identity, on Wi-Fi.
     */
    @JvmStatic
    fun holdsPhysicalEvent(
        window: HandoverProbeWindow?,
        nowMs: Long,
        identity: String,
        transport: PhysicalNetworkInfo.Transport
    ): Boolean =
        window != null &&
            nowMs < window.deadlineMs &&
            window.physicalIdentity == identity &&
            transport == PhysicalNetworkInfo.Transport.WIFI

    /**
     * Reason to abort, checked in order: interruption, superseded episode,
     * changed network identity, non-Wi-Fi transport; null when none applies.
     */
    @JvmStatic
    fun abortStage(
        windowIdentity: String?,
        episode: Long,
        currentEpisode: Long,
        currentIdentity: String?,
        currentTransport: PhysicalNetworkInfo.Transport?,
        interrupted: Boolean
    ): AbortStage? = when {
        interrupted -> AbortStage.INTERRUPTED
        // Checks run in order, so an interrupted probe reports INTERRUPTED even when its episode
        // is also stale.
        episode != currentEpisode -> AbortStage.EPISODE_SUPERSEDED
        // A null window identity skips the identity check, leaving only the transport check.
        windowIdentity != null && windowIdentity != currentIdentity -> AbortStage.NETWORK_SUPERSEDED
        currentTransport != PhysicalNetworkInfo.Transport.WIFI -> AbortStage.PHYSICAL_CHANGED
        else -> null
    }
}
