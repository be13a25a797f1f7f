package com.soltanex.neon

/** Current runtime guard inputs for generation scoping. */
data class DeadServerRuntimeSnapshot(
    val serviceAlive: Boolean,
    val generation: Long,
    /** Current server key. */
    val serverKey: String,
)
