/*
 * Admission outcomes, each carrying a marker string; only START grants side effects.
 */
package com.soltanex

enum class AutoAdmission(val marker: String) {
    START("start"),
    COALESCED_RUNNING("coalesced_running"),
    COALESCED_WAIT("coalesced_wait"),
    REFUSED("refused");

    val grantsSideEffects: Boolean
        get() = this == START
}
