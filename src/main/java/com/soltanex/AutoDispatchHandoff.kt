package com.soltanex

/** Codec for passing a dispatch ticket as two separate extras. */
object AutoDispatchHandoff {
    const val EXTRA_DISPATCH_ID: String = "auto_dispatch_id"
    const val EXTRA_DISPATCH_LEADER: String = "auto_dispatch_leader"
    /**
     * A null ticket encodes as NONE in both extras, and decode turns that back into null.
     */
    const val NONE: Long = -1L

    @JvmStatic
    fun dispatchIdOf(ticket: AutoDispatchTicket?): Long = ticket?.dispatchId ?: NONE

    @JvmStatic
    fun leaderOf(ticket: AutoDispatchTicket?): Long = ticket?.leaderRequestId ?: NONE

    /** A malformed/zero pair is not a live dispatch ticket. */
    @JvmStatic
    fun decode(dispatchId: Long, leaderRequestId: Long): AutoDispatchTicket? =
        if (dispatchId > 0L && leaderRequestId > 0L) {
            AutoDispatchTicket(dispatchId, leaderRequestId)
        } else {
            null
        }
}
