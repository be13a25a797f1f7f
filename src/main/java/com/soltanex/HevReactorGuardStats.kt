/*
 * Carries reactor guard counters and limits as thirteen Long fields; the data class only stores
 * them and computes nothing.
 */
package com.soltanex

data class HevReactorGuardStats(
    val policyVersion: Long,
    val eventCapacity: Long,
    val checks: Long,
    val zeroPolls: Long,
    val blockingWaits: Long,
    val countZeroTreeReady: Long,
    val guardSkips: Long,
    val treeEmptyCountNonzero: Long,
    val pendingWithoutTree: Long,
    val slowWaits: Long,
    val waitMaxUs: Long,
    val eventDropped: Long,
    val errors: Long
)
