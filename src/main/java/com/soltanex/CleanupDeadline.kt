package com.soltanex

/**
 * Monotonic cleanup budget; every bounded wait gets the lesser of its own cap
 * and what remains.
 */
class CleanupDeadline private constructor(private val deadlineNanos: Long) {
    /**
     * Integer division truncates, so under 1 ms left reads as 0 and expired() is already true.
     */
    fun remainingMillis(): Long =
        ((deadlineNanos - System.nanoTime()) / 1_000_000L).coerceAtLeast(0L)

    fun boundedWaitMillis(maxMillis: Long): Long =
        remainingMillis().coerceAtMost(maxMillis)

    fun expired(): Boolean = remainingMillis() == 0L

    companion object {
        @JvmStatic
        fun start(budgetMillis: Long): CleanupDeadline {
            require(budgetMillis >= 0L)
            // nanoTime is monotonic, so wall-clock changes don't move the deadline.
            return CleanupDeadline(System.nanoTime() + budgetMillis * 1_000_000L)
        }
    }
}
