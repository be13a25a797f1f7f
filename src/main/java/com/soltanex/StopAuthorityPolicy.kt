package com.soltanex

/**
 * Single authority contract for stop dispatch.
 *
 * While the VPN is wanted on, a stop is permitted only for an explicit user
 * stop or an authorized rebuild.
 */
object StopAuthorityPolicy {
    data class Request(
        val explicitUserStop: Boolean,
        val authorizedRebuild: Boolean,
        val source: String = "internal",
    )

    /**
     * Once the VPN is not wanted on, any stop is permitted; source never affects the result.
     */
    @JvmStatic
    fun permitted(request: Request, wantsOn: Boolean): Boolean =
        !wantsOn || request.explicitUserStop || request.authorizedRebuild

    @JvmStatic
    fun refusalReason(waiting: Boolean): String =
        if (waiting) "waiting_physical" else "single_owner"
}
