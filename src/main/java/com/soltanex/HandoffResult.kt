package com.soltanex

/**
 * Outcome of a streaming uplink handoff.
 */
enum class HandoffResult(val marker: String) {
    /** The connection was transferred. Granted. */
    TRANSFERRED("transferred"),
    /** This connection was already transferred. */
    DUPLICATE("duplicate"),
    /** No owner was reachable at the handoff boundary. */
    NO_OWNER("no_owner"),
    /** Another owner now holds this slot. */
    OWNER_MISMATCH("owner_mismatch"),
    /** The handoff is stale. */
    STALE("stale");

    /** True only for [TRANSFERRED]. */
    val granted: Boolean get() = this == TRANSFERRED

    /** No handoff result blames the candidate. */
    val blamesCandidate: Boolean get() = false
}
