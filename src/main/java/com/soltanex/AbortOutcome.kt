/*
 * Enumerates the five ways an aborted attempt can end, which AbortSettlement.settle reads.
 */
package com.soltanex

enum class AbortOutcome { FAILED, CANCELLED, SUPERSEDED, DEFERRED, DUPLICATE }
