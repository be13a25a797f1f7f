package com.soltanex

/** Diagnostic marker output. */
fun interface MarkerSink {
    /**
     * Takes one finished marker line per call.
     */
    fun emit(line: String)
}
