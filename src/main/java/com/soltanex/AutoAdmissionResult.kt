/*
 * Pairs an admission with an optional token: granted requires START plus a non-null token, and
 * episode is 0 without one.
 */
package com.soltanex

data class AutoAdmissionResult(
    val admission: AutoAdmission,
    val token: AutoEpisodeToken?,
    val source: String,
    val reason: String = ""
) {
    val granted: Boolean get() = admission.grantsSideEffects && token != null
    val coalesced: Boolean get() = admission == AutoAdmission.COALESCED_RUNNING || admission == AutoAdmission.COALESCED_WAIT
    val episode: Long get() = token?.episode ?: 0L
}
