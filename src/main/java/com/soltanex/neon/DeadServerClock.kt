package com.soltanex.neon

/**
 * Millisecond time source for alert age and show checks.
 */
interface DeadServerClock {
    fun elapsedRealtimeMs(): Long
}
