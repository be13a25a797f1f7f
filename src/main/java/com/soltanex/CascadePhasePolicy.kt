/*
 * Splits a queue into an optional boats phase followed by a rest phase, numbering each slot from 1
 * within its own phase, and renders a log marker per slot. order builds the slots; pinFirst can
 * then move one matching slot to the front without changing any phase or index.
 */
package com.soltanex

/**
 * Pure authority for cascade ordering.
 */
object CascadePhasePolicy {
    enum class Phase(val marker: String) {
        BOATS("boats"),
        REST("rest")
    }

    data class Slot<T>(
        val phase: Phase,
        val index: Int,
        val total: Int,
        val item: T
    ) {
        val marker: String get() = marker(phase, index, total)
    }

    fun interface Selector<T> {
        fun matches(item: T): Boolean
    }

    @JvmStatic
    fun marker(phase: Phase, index: Int, total: Int): String =
        "CASCADE_PHASE phase=${phase.marker} index=$index/$total"

    @JvmStatic
    fun <T> order(queue: List<T>, boat: Selector<T>, boatsFirst: Boolean): List<Slot<T>> {
        if (!boatsFirst) {
            // With boats-first off every item is REST, so three items read 1/3, 2/3, 3/3.
            return queue.mapIndexed { index, item -> Slot(Phase.REST, index + 1, queue.size, item) }
        }
        val boats = queue.filter(boat::matches)
        val rest = queue.filterNot(boat::matches)
        // Queue order is kept inside each phase: for [a, B, c] with B a boat, B is BOATS 1/1, then
        // a and c are REST 1/2 and 2/2.
        return boats.mapIndexed { index, item -> Slot(Phase.BOATS, index + 1, boats.size, item) } +
            rest.mapIndexed { index, item -> Slot(Phase.REST, index + 1, rest.size, item) }
    }

    @JvmStatic
    fun <T> pinFirst(slots: List<Slot<T>>, pinned: Selector<T>): List<Slot<T>> {
        val index = slots.indexOfFirst { pinned.matches(it.item) }
        // No match (-1) or a match already at the front (0) returns the same list.
        if (index <= 0) return slots
        return buildList(slots.size) {
            add(slots[index])
            slots.forEachIndexed { position, slot -> if (position != index) add(slot) }
        }
    }
}
