package com.soltanex.neon

/** Monotonic time source for the terminal-alert store. */
fun interface ManualTerminalClock { fun elapsedRealtimeMs(): Long }
