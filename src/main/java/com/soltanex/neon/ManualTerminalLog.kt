package com.soltanex.neon

/** Sink for diagnostic marker lines. */
fun interface ManualTerminalLog { fun w(line: String) }
