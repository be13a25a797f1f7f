/*
 * Classifies start failures, pairing each with a marker string and whether retrying is allowed.
 */
package com.soltanex

enum class StartFailureClass(
    val marker: String,
    val retryable: Boolean,
) {
    CASCADE_EXHAUSTED("cascade_exhausted", true),
    RETRYABLE_LOCAL("retryable_local", true),
    PERMISSION_WITHDRAWN("permission_withdrawn", false),
    FATAL_LOCAL("fatal_local", false),
}
