package com.soltanex

/** Core start decision, kept together with the request it answers. */
data class AutoStartDecision(
    val request: AutoStartRequest,
    val action: AutoStartAction,
    val reason: String,
    val phase: VpnRuntimeState.Phase,
    val receipt: AutoCommitReceipt?,
)
