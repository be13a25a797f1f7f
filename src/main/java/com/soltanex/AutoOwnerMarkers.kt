/*
 * Builds one-line key=value log markers for automatic-recovery owner decisions. A missing token or
 * holder prints as none, and an empty reason prints as a dash, so every field is always filled.
 */
package com.soltanex

/** Exact owner decision markers for automatic recovery. */
object AutoOwnerMarkers {
    @JvmStatic
    fun request(owner: CascadeOwner, result: AutoAdmissionResult): String =
        "AUTO_REQUEST owner=${owner.token} admission=${result.admission.marker} source=${result.source} " +
            "episode=${result.episode} token=${result.token?.text ?: "none"} " +
            "reason=${result.reason.ifEmpty { "-" }}"

    @JvmStatic
    fun refused(
        owner: CascadeOwner,
        holder: AutoEpisodeToken?,
        source: String,
        reason: String,
    ): String =
        "AUTO_OWNER_REFUSED owner=${owner.token} holder=${holder?.owner?.token ?: "none"} " +
            "token=${holder?.text ?: "none"} source=$source reason=$reason"

    /**
     * Reuses the refusal prefix with a fixed stale_token reason and effect=drop, taking the owner
     * from the token itself.
     */
    @JvmStatic
    fun staleEffect(site: String, token: AutoEpisodeToken?): String =
        "AUTO_OWNER_REFUSED owner=${token?.owner?.token ?: "none"} holder=none token=${token?.text ?: "none"} " +
            "source=$site reason=stale_token effect=drop"
}
