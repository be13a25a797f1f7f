package com.soltanex.neon

/**
 * The store takes a fresh snapshot on each call instead of caching one.
 */
interface DeadServerRuntime {
    fun snapshot(): DeadServerRuntimeSnapshot
}
