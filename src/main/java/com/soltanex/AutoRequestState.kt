/*
 * Start request lifecycle states; COMMITTED and TERMINAL count as settled, which the ledger treats
 * as final.
 */
package com.soltanex

enum class AutoRequestState(val marker: String) {
    PENDING("pending"),
    ACCEPTED("accepted"),
    DEFERRED("deferred"),
    OBSERVING("observing"),
    COMMITTED("committed"),
    TERMINAL("terminal");

    val settled: Boolean
        get() = this == COMMITTED || this == TERMINAL
}
