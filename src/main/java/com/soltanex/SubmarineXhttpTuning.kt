/*
 * Pairs a post interval in milliseconds with an XUDP concurrency value.
 */
package com.soltanex

data class SubmarineXhttpTuning(
    val postIntervalMs: Int,
    val xudpConcurrency: Int,
)
