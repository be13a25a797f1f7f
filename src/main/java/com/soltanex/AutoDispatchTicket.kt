package com.soltanex

/** A dispatch id paired with the request id of the lifecycle leader that staged it. */
data class AutoDispatchTicket(val dispatchId: Long, val leaderRequestId: Long) {
    /**
     * For example, "dispatch=7 leader=3".
     */
    val text: String get() = "dispatch=$dispatchId leader=$leaderRequestId"
}
