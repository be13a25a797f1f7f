/*
 * Holds a drain budget of 1500 ms, polled every 25 ms, and builds the log lines for runtime claim,
 * drain, release and handoff.
 */
package com.soltanex

object ClaimDrainPolicy {
    const val DRAIN_BUDGET_MS = 1_500L
    const val DRAIN_POLL_MS = 25L

    /**
     * The boundary counts as spent: 1499 ms is not expired, 1500 ms is.
     */
    @JvmStatic
    fun expired(waitedMs: Long): Boolean = waitedMs >= DRAIN_BUDGET_MS

    /**
     * In every marker here a null owner prints as -1.
     */
    @JvmStatic
    fun claimMarker(resource: RuntimeResource, result: ClaimResult, owner: Long?, candidate: Long): String =
        "RUNTIME_CLAIM resource=${resource.marker} result=${result.marker} owner=${owner ?: -1} candidate=$candidate"

    @JvmStatic
    fun drainMarker(resource: RuntimeResource, waitedMs: Long, drained: Boolean, owner: Long?): String =
        "RUNTIME_DRAIN resource=${resource.marker} waited_ms=$waitedMs result=${if (drained) "drained" else "deferred"} owner=${owner ?: -1}"

    @JvmStatic
    fun releaseMarker(resource: RuntimeResource, candidate: Long, owner: Long?, released: Boolean): String =
        "RUNTIME_RELEASE resource=${resource.marker} candidate=$candidate owner=${owner ?: -1} effect=${if (released) "released" else "drop"}"

    @JvmStatic
    fun handoffMarker(
        resource: RuntimeResource,
        expectedOwner: Long?,
        previousOwner: Long?,
        candidate: Long,
        result: HandoffResult,
    ): String =
        "RUNTIME_HANDOFF resource=${resource.marker} expected_owner=${expectedOwner ?: -1} previous=${previousOwner ?: -1} candidate=$candidate result=${result.marker}"
}
