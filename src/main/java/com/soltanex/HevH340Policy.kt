/*
 * Gates a UDP session peek bypass on a stats snapshot and formats the log lines that record its
 * request, acceptance or rejection. evaluate runs its checks in a fixed order and names the first
 * one that fails. effectiveMarker and rejectMarker append the same field set, so a rejection with
 * no snapshot still prints every field, as zero.
 */
package com.soltanex

import kotlin.jvm.JvmStatic

object HevH340Policy {
    const val POLICY_VERSION = 1L
    const val REASON_OK = "ok"
    const val REASON_STATS_UNAVAILABLE = "stats_unavailable"
    const val REASON_STALE_PRIOR_CYCLE = "stale_prior_cycle"
    const val REQUEST_MARKER = "HEV_H340_REQUEST"
    const val EFFECTIVE_MARKER = "HEV_H340_EFFECTIVE"
    const val REJECT_MARKER = "HEV_H340_START_REJECT"

    // Missing stats are reported as zero for every field.
    private fun fields(stats: HevStatsSnapshot?): String =
        "policy_version=${stats?.udpSessionPeekPolicyVersion ?: 0} " +
            "control_peek_requested=${stats?.udpSessionPeekRequested ?: 0} " +
            "control_peek_effective=${stats?.udpSessionPeekEffective ?: 0} " +
            "bypassed=${stats?.udpSessionPeekBypassed ?: 0} " +
            "checks=${stats?.udpPeekChecks ?: 0}"

    data class GateResult(val accepted: Boolean, val reason: String)

    @JvmStatic
    fun requested(transportEnabled: Boolean, h339Requested: Boolean): Boolean =
        transportEnabled && h339Requested

    // Accepted only when the policy version matches and the control peek is neither requested nor effective.
    @JvmStatic
    fun evaluate(stats: HevStatsSnapshot?): GateResult {
        // A missing snapshot is rejected before any field is checked.
        if (stats == null) return GateResult(false, REASON_STATS_UNAVAILABLE)
        // Checks run in order, so the earliest mismatch wins: version 2 with requested 1 reports
        // peek_policy_version, not control_peek_requested.
        val reason = when {
            stats.udpSessionPeekPolicyVersion != POLICY_VERSION -> "peek_policy_version"
            stats.udpSessionPeekRequested != 0L -> "control_peek_requested"
            stats.udpSessionPeekEffective != 0L -> "control_peek_effective"
            else -> null
        }
        return if (reason == null) GateResult(true, REASON_OK)
        else GateResult(false, reason)
    }

    /**
     * The two flags are written as complements: requested true prints bypass_requested=1
     * control_peek_requested=0, and false prints 0 and 1.
     */
    @JvmStatic
    fun requestMarker(build: Int, hevRevision: String, hevNativeSha256: String, requested: Boolean): String =
        "$REQUEST_MARKER build=$build hev_rev=$hevRevision hev_sha256=$hevNativeSha256 " +
            "bypass_requested=${if (requested) 1 else 0} " +
            "control_peek_requested=${if (requested) 0 else 1} scope=udp_in_udp"

    @JvmStatic
    fun effectiveMarker(stats: HevStatsSnapshot, waitedMs: Long): String =
        "$EFFECTIVE_MARKER ${fields(stats)} waited_ms=$waitedMs"

    /**
     * Stats may be null here, unlike effectiveMarker, because a null snapshot is itself a
     * rejection reason.
     */
    @JvmStatic
    fun rejectMarker(reason: String, stats: HevStatsSnapshot?, waitedMs: Long): String =
        "$REJECT_MARKER reason=$reason ${fields(stats)} waited_ms=$waitedMs"
}
