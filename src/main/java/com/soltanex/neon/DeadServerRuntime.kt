/*
 * Supplies a snapshot of service liveness, generation and server key.
 */
package com.soltanex.neon

fun interface DeadServerRuntime {
    fun snapshot(): DeadServerRuntimeSnapshot
}
