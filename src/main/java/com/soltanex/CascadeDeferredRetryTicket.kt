package com.soltanex

/**
 * Token for a deferred retry, keyed by episode, key text, callback generation
 * and physical network identity.
 */
data class CascadeDeferredRetryTicket(
    val episode: Long,
    val keyText: String,
    val callbackGeneration: Long,
    val physicalNetworkId: Long?,
    val physicalIdentity: String?,
    val token: Long = 0
)
