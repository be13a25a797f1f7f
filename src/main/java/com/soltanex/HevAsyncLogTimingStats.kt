package com.soltanex

/**
 * Async-logging timing stats probe data.
 */
data class HevAsyncLogTimingStats(
    val policyVersion: Long = 0,
    val enqueueCpuMaxUs: Long = 0,
    val timingErrors: Long = 0
)
