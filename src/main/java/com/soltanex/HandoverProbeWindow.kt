package com.soltanex

/**
 * Lifecycle binding for one pending physical transport handover.
 */
data class HandoverProbeWindow @JvmOverloads constructor(
    val handoverId: Long,
    val physicalIdentity: String,
    val armedAtMs: Long,
    val deadlineMs: Long,
    val episode: Long = PENDING_EPISODE,
    val renewals: Int = 0,
) {
    companion object {
        /**
         * Sentinel for a window armed before any episode is assigned; default for episode.
         */
        const val PENDING_EPISODE = -1L
    }
}
