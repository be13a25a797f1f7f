package com.soltanex

/**
 * A service cascade is in flight only while a live service claim holds a
 * progress state that has [ConnectionProgress.cascadeInFlight] set.
 */
object CascadeOccupancy {
    /**
     * An activity-owned or non-live claim is never in flight, whatever the progress state.
     */
    @JvmStatic
    fun serviceCascadeInFlight(
        owner: CascadeOwner,
        live: Boolean,
        progress: ConnectionProgress
    ): Boolean = live && owner == CascadeOwner.SERVICE && progress.cascadeInFlight

    @JvmStatic
    fun serviceCascadeInFlight(
        claim: CascadeAttemptOwnership.Claim,
        progress: ConnectionProgress
    ): Boolean = serviceCascadeInFlight(claim.owner, claim.live, progress)
}
