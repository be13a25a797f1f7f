package com.soltanex

/** Candidate identity built from transport, host, port and config hash. */
data class CandidateKey(val transport: String, val host: String, val port: Int, val configHash: String) {
    /**
     * The text shows only the first 12 hash characters, but equality still compares the full
     * configHash.
     */
    val text = "$transport|$host|$port|${configHash.take(12)}"
    override fun toString(): String = text
}
