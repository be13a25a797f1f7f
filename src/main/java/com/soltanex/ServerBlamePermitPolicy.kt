/*
 * Turns two evidence flags into a Proof, permits any proof except NONE, never grants fleet-wide
 * scope, and formats a log marker line from the proof, episode and key.
 */
package com.soltanex

object ServerBlamePermitPolicy {
    enum class Proof(val marker: String) {
        PUBLIC_OFF_TUN("public_off_tun"),
        EXPLICIT_REJECT("explicit_reject"),
        NONE("none")
    }

    @JvmStatic
    fun decide(publicProven: Boolean, explicitReject: Boolean): Proof =
        when {
            // Checked first, so an explicit reject outranks public proof when both flags are true.
            explicitReject -> Proof.EXPLICIT_REJECT
            publicProven -> Proof.PUBLIC_OFF_TUN
            else -> Proof.NONE
        }

    @JvmStatic
    fun permits(proof: Proof): Boolean = proof != Proof.NONE

    @JvmStatic
    fun fleetWide(@Suppress("UNUSED_PARAMETER") proof: Proof): Boolean = false

    @JvmStatic
    fun marker(proof: Proof, episode: Long, key: String?): String =
        "SERVER_BLAME_PERMIT proof=${proof.marker} episode=$episode key=${key ?: "none"}"
}
