package com.soltanex

/**
 * Exhaustion, revocation and fatal classes for the cascade.
 *
 * Exhaustion alone is not terminal; the foreground service and TUN are kept
 * while the user wants the VPN on.
 */
object CascadeExhaustionPolicy {
    /**
     * Terminal only for an explicit user stop, revocation or a fatal local
     * condition.
     */
    @JvmStatic
    fun terminal(
        explicitUserStop: Boolean,
        revoked: Boolean,
        fatalLocalCondition: Boolean
    ): Boolean = explicitUserStop || revoked || fatalLocalCondition

    /** Progress state after the cascade is exhausted. */
    @JvmStatic
    fun progressAfterExhaustion(wantsOn: Boolean): ConnectionProgress = if (wantsOn) {
        // Exhaustion with the VPN wanted on reports RETRYING, not OFF, matching the kept
        // foreground service and TUN.
        ConnectionProgress.RETRYING
    } else {
        ConnectionProgress.OFF
    }

    /** The foreground service and TUN are kept while the user wants the VPN on. */
    @JvmStatic
    fun keepsForegroundAndTun(wantsOn: Boolean): Boolean = wantsOn
}
