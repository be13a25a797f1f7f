/*
 * Holds UDP upload offload and task phase policy counters as Long values, each defaulting to zero
 * when not supplied.
 */
package com.soltanex

data class HevH339Stats(
    val udpUploadOffloadPolicyVersion: Long = 0,
    val udpUploadOffloadRequested: Long = 0,
    val udpUploadOffloadEffective: Long = 0,
    val udpUploadOffloadWorkers: Long = 0,
    val udpUploadOffloadTransportOk: Long = 0,
    val udpUploadOffloadInitFailed: Long = 0,
    val udpUploadOffloadMaxBatch: Long = 0,
    val taskPhasePolicyVersion: Long = 0,
    val taskPhaseRequested: Long = 0,
    val taskPhaseEffective: Long = 0,
)
