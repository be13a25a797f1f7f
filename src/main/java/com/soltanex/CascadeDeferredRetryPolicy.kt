/*
 * Decides whether a deferred retry ticket may still run by comparing it with the current state.
 * The checks run in a fixed order, so the first one that fails names the skip reason.
 */
package com.soltanex

/** Pure final revalidation of a deferred cascade retry ticket. */
object CascadeDeferredRetryPolicy {
    @JvmStatic
    fun decide(
        ticket: CascadeDeferredRetryTicket,
        currentEpisode: Long,
        userWantsOn: Boolean,
        autoSelect: Boolean,
        serviceCurrent: Boolean,
        currentCallbackGeneration: Long,
        currentPhysicalNetworkId: Long?,
        currentPhysicalIdentity: String?,
    ): CascadeDeferredRetryDecision = when {
        // User-off outranks every other reason; for example, user off with a stale episode yields
        // SKIP_USER_OFF.
        !userWantsOn -> CascadeDeferredRetryDecision.SKIP_USER_OFF
        !autoSelect -> CascadeDeferredRetryDecision.SKIP_MODE_CHANGED
        !serviceCurrent -> CascadeDeferredRetryDecision.SKIP_SERVICE_REPLACED
        currentEpisode != ticket.episode -> CascadeDeferredRetryDecision.SKIP_STALE
        // A difference in callback generation, physical network id or physical identity skips the
        // retry. A null matches only null.
        currentCallbackGeneration != ticket.callbackGeneration ||
            currentPhysicalNetworkId != ticket.physicalNetworkId ||
            currentPhysicalIdentity != ticket.physicalIdentity ->
            CascadeDeferredRetryDecision.SKIP_PHYSICAL_CHANGED
        else -> CascadeDeferredRetryDecision.RETRY
    }
}
