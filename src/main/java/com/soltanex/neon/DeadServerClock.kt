/*
 * Supplies elapsed milliseconds used for alert ages and show checks.
 */
package com.soltanex.neon

fun interface DeadServerClock {
    fun elapsedRealtimeMs(): Long
}
