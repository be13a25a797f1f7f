/*
 * Only GRANTED starts native; GRANTED and DUPLICATE both count as owned, and no result blames the
 * candidate.
 */
package com.soltanex

enum class ClaimResult(val marker: String) {
    GRANTED("granted"),
    DUPLICATE("duplicate"),
    DEFERRED("deferred"),
    STALE("stale");

    val startsNative: Boolean get() = this == GRANTED
    val owned: Boolean get() = this == GRANTED || this == DUPLICATE

    val blamesCandidate: Boolean get() = false
}
