package com.soltanex

/**
 * CTL_PRI stats snapshot.
 *
 * Fields not given default to 0.
 */
data class HevCtlPriStats(
    val policyVersion: Long = 0,
    val enabled: Long = 0,
    val state: Long = 0,
    val reserve: Long = 0,
    val minBatch: Long = 0,
    val maxBatch: Long = 0,
    val ctlAdmitted: Long = 0,
    val ctlDropped: Long = 0,
    val ctlSent: Long = 0,
    val ctlWaitMaxUs: Long = 0,
    val mediaDropped: Long = 0,
    val ctlDepthCur: Long = 0,
    val ctlDepthMax: Long = 0,
    val ctlSessionDepthMax: Long = 0,
    val schedOpControl: Long = 0,
    val schedOpMedia: Long = 0,
    val ownerViolations: Long = 0,
)
