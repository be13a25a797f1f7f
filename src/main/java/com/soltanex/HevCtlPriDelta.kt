package com.soltanex

/** Delta between two HevCtlPriStats snapshots. */
data class HevCtlPriDelta(
    val ctlAdmitted: Long = 0,
    val ctlDropped: Long = 0,
    val ctlSent: Long = 0,
    val mediaDropped: Long = 0,
    val schedOpControl: Long = 0,
    val schedOpMedia: Long = 0,
)
