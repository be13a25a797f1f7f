package com.soltanex

/** Diagnostics for one quarantined config item. */
data class QuarantinedConfigItem(
    val uid: String?,
    val section: String,
    val code: ProfileRejectCode,
)
