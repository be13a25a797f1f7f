/*
 * Picks which physical network counts as present during recovery and formats one-line log markers
 * describing that choice. select tries a fixed priority (callback network, then active, then the
 * best of all networks) and returns a Presence tagged with the Source that supplied it. The marker
 * functions only read a Presence; the two cascade markers share physicalSuffix for transport, id
 * and source. Nothing is stored between calls.
 */
package com.soltanex

import kotlin.jvm.JvmStatic

/**
 * Recovery-local proof of *physical* underlying-network presence, and the log markers that
 * report it.
 */
object RecoveryPhysicalEvidence {

    enum class Source { CALLBACK, ACTIVE, ALL_NETWORKS, NONE }

    data class Presence(
        val info: PhysicalNetworkInfo?,
        val source: Source,
    ) {
        /**
         * Derived from info alone, so a Presence built by hand with non-null info and Source.NONE
         * still reports present.
         */
        val present: Boolean get() = info != null
    }

    /**
     * Picks the recovery-local physical presence. The recovery-owned [callbackOwned] network
     * is authoritative whenever it is itself physical; only when it is absent or non-physical
     * do we consult [active] and then [allNetworks], where validated networks are preferred.
     */
    @JvmStatic
    fun select(
        callbackOwned: PhysicalNetworkInfo?,
        active: PhysicalNetworkInfo?,
        allNetworks: List<PhysicalNetworkInfo>,
    ): Presence {
        // Only a usablePhysical network counts at each tier; an unusable one falls through to the
        // next tier.
        callbackOwned?.takeIf { it.usablePhysical }?.let {
            return Presence(it, Source.CALLBACK)
        }
        active?.takeIf { it.usablePhysical }?.let {
            return Presence(it, Source.ACTIVE)
        }
        // The descending sort puts validated networks first and is stable, so [unvalidated A,
        // validated B] yields B, and two validated networks keep list order.
        val best = allNetworks
            .filter { it.usablePhysical }
            .sortedByDescending { it.validated }
            .firstOrNull()
        return if (best != null) {
            Presence(best, Source.ALL_NETWORKS)
        } else {
            // An empty list, or one with no usablePhysical entry, ends here.
            Presence(null, Source.NONE)
        }
    }

    @JvmStatic
    fun marker(presence: Presence): String {
        val sourceText = when (presence.source) {
            Source.CALLBACK -> "callback"
            Source.ACTIVE -> "active"
            Source.ALL_NETWORKS -> "allNetworks"
            Source.NONE -> "none"
        }
        // The prefix is the same even when nothing was found, e.g. "RECOVERY_PHYSICAL_PRESENT
        // id=none source=none".
        return "RECOVERY_PHYSICAL_PRESENT id=${presence.info?.id ?: "none"} source=$sourceText"
    }

    @JvmStatic
    fun transportLabel(transport: PhysicalNetworkInfo.Transport?): String =
        when (transport) {
            PhysicalNetworkInfo.Transport.WIFI -> "wifi"
            PhysicalNetworkInfo.Transport.CELLULAR -> "cell"
            PhysicalNetworkInfo.Transport.ETHERNET -> "ethernet"
            PhysicalNetworkInfo.Transport.OTHER -> "other"
            null -> "none"
        }

    @JvmStatic
    fun cascadeStartMarker(generation: Long, presence: Presence): String =
        "RECOVERY_CASCADE_START generation=$generation ${physicalSuffix(presence)}"

    @JvmStatic
    fun activityCascadeStartMarker(controller: Long, presence: Presence): String =
        "RECOVERY_ACTIVITY_CASCADE_START controller=$controller ${physicalSuffix(presence)}"

    /**
     * The source words repeat marker's mapping, so both when blocks must change together to keep
     * the logs consistent.
     */
    private fun physicalSuffix(presence: Presence): String {
        val transport = transportLabel(presence.info?.transport)
        val id = presence.info?.id ?: "none"
        val source = when (presence.source) {
            Source.CALLBACK -> "callback"
            Source.ACTIVE -> "active"
            Source.ALL_NETWORKS -> "allNetworks"
            Source.NONE -> "none"
        }
        return "transport=$transport id=$id source=$source"
    }
}
