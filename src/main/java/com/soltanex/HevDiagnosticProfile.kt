/*
 * Immutable bundle of TCP and UDP timeouts, buffer sizes, stack size, session limit and UDP
 * copy-buffer count.
 */
package com.soltanex

data class HevDiagnosticProfile(
    val id: String,
    val label: String,
    val summary: String,
    val tcpReadWriteTimeoutMs: Int,
    val udpReadWriteTimeoutMs: Int,
    val tcpBufferBytes: Int,
    val taskStackBytes: Int,
    val maxSessionCount: Int,
    val udpCopyBufferNums: Int,
    val udpRecvBufferBytes: Int,
)
