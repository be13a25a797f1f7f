/*
 * Holds UDP session peek policy counters, each a Long defaulting to zero.
 */
package com.soltanex

data class HevH340Stats(
    val udpSessionPeekPolicyVersion: Long = 0,
    val udpSessionPeekRequested: Long = 0,
    val udpSessionPeekEffective: Long = 0,
    val udpSessionPeekBypassed: Long = 0,
)
