/*
 * Parsing a profile yields either an accepted snapshot or a rejection code with optional expected
 * and got values.
 */
package com.soltanex

sealed interface ProfileParseResult {
    data class Accepted(val profile: SubmarineRuntimeSnapshot) : ProfileParseResult

    data class Rejected(
        val uid: String?,
        val code: ProfileRejectCode,
        val expected: String? = null,
        val got: String? = null,
    ) : ProfileParseResult
}
