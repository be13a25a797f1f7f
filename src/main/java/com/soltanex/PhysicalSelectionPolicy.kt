/*
 * Ranks physical network candidates and picks the best: score weighs each network, rank drops
 * unusable and excluded ids and sorts by score then id, and select returns the head.
 */
package com.soltanex

import kotlin.jvm.JvmStatic

/**
 * Ranks usable physical networks: active first, then the one the callback owns,
 * then validated ones; ties go to the higher network id.
 */
internal object PhysicalSelectionPolicy {

    @JvmStatic
    fun score(info: PhysicalNetworkInfo, callbackOwnedId: Long?): Int = when {
        // Active adds 8, callback-owned 4, validated 2, plus 1, so an active network alone scores
        // 9 and beats an owned, validated one at 7.
        !info.usablePhysical -> Int.MIN_VALUE
        else -> (if (info.active) 8 else 0) +
            (if (callbackOwnedId != null && info.id == callbackOwnedId) 4 else 0) +
            (if (info.validated) 2 else 0) + 1
    }

    /**
     * Filtering before sorting keeps Int.MIN_VALUE out of the order.
     */
    @JvmStatic
    @JvmOverloads
    fun rank(
        candidates: List<PhysicalNetworkInfo>,
        callbackOwnedId: Long? = null,
        excluded: Set<Long> = emptySet(),
    ): List<PhysicalNetworkInfo> = candidates
        .filter { it.usablePhysical && it.id !in excluded }
        .sortedWith(
            compareByDescending<PhysicalNetworkInfo> { score(it, callbackOwnedId) }
                .thenByDescending { it.id },
        )

    /**
     * Null when every candidate is filtered out.
     */
    @JvmStatic
    @JvmOverloads
    fun select(
        candidates: List<PhysicalNetworkInfo>,
        callbackOwnedId: Long? = null,
        excluded: Set<Long> = emptySet(),
    ): PhysicalNetworkInfo? = rank(candidates, callbackOwnedId, excluded).firstOrNull()
}
