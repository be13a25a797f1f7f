package com.soltanex

/**
 * Outcome of a bounded wait for a SOCKS session publication.
 */
internal sealed class SocksSessionWait {
    /** The session for the expected generation published within the budget. */
    data class Ready(val session: SocksSession) : SocksSessionWait()

    /** The wait budget elapsed with no matching-generation session. */
    object Deadline : SocksSessionWait()

    /** The wait was cancelled. */
    object Cancelled : SocksSessionWait()

    /** Stable diagnostic marker action for this outcome. */
    val markerAction: String
        get() = when (this) {
            is Ready -> "ready"
            is Deadline -> "fail"
            is Cancelled -> "cancelled"
        }

    /** True only for [Deadline]. */
    val failsStart: Boolean
        get() = this is Deadline
}
