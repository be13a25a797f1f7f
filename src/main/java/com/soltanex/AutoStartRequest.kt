package com.soltanex

/** Identity and origin of one automatic start request. */
data class AutoStartRequest(
    val requestId: Long,
    val source: String,
    val kind: AutoRequestKind,
    val userRetry: Boolean,
)
