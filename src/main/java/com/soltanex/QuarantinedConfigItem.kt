package com.soltanex

/** Diagnostics for one quarantined config item. */
internal data class QuarantinedConfigItem(
    val uid: String?,
    val section: String,
    val code: ProfileRejectCode,
)
