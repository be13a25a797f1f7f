/*
 * Four start-up flags, each false by default; complete is true only when all four are set.
 */
package com.soltanex

data class CommitEvidence(
    val upstreamStarted: Boolean = false,
    val socksReady: Boolean = false,
    val hevStarted: Boolean = false,
    val probeOk: Boolean = false,
) {
    val complete: Boolean
        get() = upstreamStarted && socksReady && hevStarted && probeOk
}
