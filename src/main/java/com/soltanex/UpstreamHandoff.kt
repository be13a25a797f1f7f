package com.soltanex

/**
 * The outcome of an upstream handoff together with the owner it replaced, or
 * null when there was none.
 */
data class UpstreamHandoff(val result: HandoffResult, val previousOwner: Long?)
