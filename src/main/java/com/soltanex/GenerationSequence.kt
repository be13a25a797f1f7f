package com.soltanex

import java.util.concurrent.atomic.AtomicLong

/**
 * Monotonic, lock-free proposal-generation allocator.
 */
class GenerationSequence(initial: Long = 0L) {
    /**
     * With initial 0, the first next() returns 1; concurrent callers never share a value.
     */
    private val value = AtomicLong(initial)

    /** Current value, without allocating a generation. */
    fun current(): Long = value.get()

    /** Allocate the next, strictly increasing generation. */
    fun next(): Long = value.incrementAndGet()
}
