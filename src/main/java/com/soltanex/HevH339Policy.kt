/*
 * Decides whether a stats snapshot shows the upload-offload and task-phase experiment as fully
 * active, and formats log lines around that decision. requested combines the two enabling flags,
 * evaluate checks a snapshot against expected values, and cancellationReason ranks stop
 * conditions. Each outcome has a builder that produces one line of key=value pairs, led by a fixed
 * marker constant.
 */
package com.soltanex

import kotlin.jvm.JvmStatic

/**
 * Gate checks and log markers for the H-339 upload-offload and task-phase experiment.
 */
object HevH339Policy {
    const val OFFLOAD_POLICY_VERSION = 3L
    const val PHASE_POLICY_VERSION = 3L
    const val EXPECTED_WORKERS = 8L
    const val SLOW_US = 50_000L
    const val VERIFY_TIMEOUT_MS = 2_000L
    const val VERIFY_POLL_MS = 50L

    const val REASON_OK = "ok"
    const val REASON_STALE_PRIOR_CYCLE = "stale_prior_cycle"
    const val REASON_STATS_UNAVAILABLE = "stats_unavailable"
    const val REASON_NATIVE_NOT_RUNNING = "native_not_running"
    const val REASON_SUPERSEDED = "superseded"
    const val REASON_TORN_DOWN = "torn_down"
    const val REASON_INTERRUPTED = "interrupted"

    const val REQUEST_MARKER = "HEV_H339_REQUEST"
    const val EFFECTIVE_MARKER = "HEV_H339_EFFECTIVE"
    const val REJECT_MARKER = "HEV_H339_START_REJECT"
    const val CANCEL_MARKER = "HEV_H339_START_CANCELLED"

    data class GateResult(val accepted: Boolean, val reason: String)

    @JvmStatic
    fun requested(transportEnabled: Boolean, experimentEnabled: Boolean): Boolean =
        transportEnabled && experimentEnabled

    /**
     * The single requested flag is printed as 1 or 0 for both offload_requested and
     * phase_requested, because one flag controls both parts.
     */
    @JvmStatic
    fun requestMarker(
        build: Int,
        hevRevision: String,
        hevNativeSha256: String,
        profileId: String,
        requested: Boolean,
    ): String =
        "$REQUEST_MARKER build=$build hev_rev=$hevRevision hev_sha256=$hevNativeSha256 " +
            "profile=$profileId offload_requested=${if (requested) 1 else 0} phase_requested=${if (requested) 1 else 0} " +
            "slow_us=$SLOW_US"

    @JvmStatic
    fun evaluate(stats: HevStatsSnapshot?): GateResult {
        if (stats == null) return GateResult(false, REASON_STATS_UNAVAILABLE)
        // A null snapshot is rejected with REASON_STATS_UNAVAILABLE. Otherwise checks run in a
        // fixed order and the first failure names the reason. For example, a snapshot with policy
        // version 3, requested and effective set to 1, but 4 workers yields "offload_workers" and
        // later fields are not examined. Acceptance needs exactly EXPECTED_WORKERS workers, zero
        // init failures and a positive max batch.
        return when {
            stats.udpUploadOffloadPolicyVersion != OFFLOAD_POLICY_VERSION ->
                GateResult(false, "offload_policy_version")
            stats.udpUploadOffloadRequested != 1L -> GateResult(false, "offload_requested")
            stats.udpUploadOffloadEffective != 1L -> GateResult(false, "offload_effective")
            stats.udpUploadOffloadWorkers != EXPECTED_WORKERS -> GateResult(false, "offload_workers")
            stats.udpUploadOffloadTransportOk != 1L -> GateResult(false, "offload_transport_ok")
            stats.udpUploadOffloadInitFailed != 0L -> GateResult(false, "offload_init_failed")
            stats.udpUploadOffloadMaxBatch <= 0L -> GateResult(false, "offload_max_batch")
            stats.taskPhasePolicyVersion != PHASE_POLICY_VERSION -> GateResult(false, "phase_policy_version")
            stats.taskPhaseRequested != 1L -> GateResult(false, "phase_requested")
            stats.taskPhaseEffective != 1L -> GateResult(false, "phase_effective")
            else -> GateResult(true, REASON_OK)
        }
    }

    @JvmStatic
    fun cancellationReason(
        generationCurrent: Boolean,
        tunFdPresent: Boolean,
        interrupted: Boolean,
    ): String? = when {
        // Priority is superseded, then torn down, then interrupted; null means none of the three
        // conditions holds.
        !generationCurrent -> REASON_SUPERSEDED
        !tunFdPresent -> REASON_TORN_DOWN
        interrupted -> REASON_INTERRUPTED
        else -> null
    }

    /**
     * Unlike the other outcome markers, this line carries generation and episode instead of stats
     * fields.
     */
    @JvmStatic
    fun cancelMarker(reason: String, generation: Long, episode: Long, waitedMs: Long): String =
        "$CANCEL_MARKER reason=$reason generation=$generation episode=$episode waited_ms=$waitedMs"

    /**
     * Uses the same field list as rejectMarker, so effective and reject lines share their keys.
     */
    @JvmStatic
    fun effectiveMarker(stats: HevStatsSnapshot, waitedMs: Long): String =
        "$EFFECTIVE_MARKER ${fields(stats)} slow_us=$SLOW_US waited_ms=$waitedMs"

    @JvmStatic
    fun rejectMarker(reason: String, stats: HevStatsSnapshot?, waitedMs: Long): String =
        "$REJECT_MARKER reason=$reason ${fields(stats)} slow_us=$SLOW_US waited_ms=$waitedMs"

    /**
     * A null snapshot prints every field as 0, so a stats_unavailable reject line still has the
     * same keys as an accepted one.
     */
    private fun fields(stats: HevStatsSnapshot?): String =
        "offload_policy_version=${stats?.udpUploadOffloadPolicyVersion ?: 0} " +
            "offload_requested=${stats?.udpUploadOffloadRequested ?: 0} " +
            "offload_effective=${stats?.udpUploadOffloadEffective ?: 0} " +
            "workers=${stats?.udpUploadOffloadWorkers ?: 0} " +
            "transport_ok=${stats?.udpUploadOffloadTransportOk ?: 0} " +
            "init_failed=${stats?.udpUploadOffloadInitFailed ?: 0} " +
            "max_batch=${stats?.udpUploadOffloadMaxBatch ?: 0} " +
            "phase_policy_version=${stats?.taskPhasePolicyVersion ?: 0} " +
            "phase_requested=${stats?.taskPhaseRequested ?: 0} " +
            "phase_effective=${stats?.taskPhaseEffective ?: 0}"
}
