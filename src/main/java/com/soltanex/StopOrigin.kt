package com.soltanex

/**
 * Origin of a stop dispatch.
 *
 * [clearsUserIntent] tells whether the stop withdraws the persisted VPN
 * desired state.
 */
enum class StopOrigin(val marker: String, val clearsUserIntent: Boolean) {
    /**
     * The first seven origins clear persisted intent; the internal and failure origins below
     * preserve it.
     */
    ACTION_STOP("action_stop", true),
    TILE_STOP("tile_stop", true),
    WIDGET_STOP("widget_stop", true),
    NOTIFICATION_STOP("notification_stop", true),
    ON_REVOKE("on_revoke", true),
    ON_DESTROY("on_destroy", true),
    PERMISSION_REVOKED("permission_revoked", true),
    ACTION_STOP_INTERNAL("action_stop_internal", false),
    START_FAILURE("start_failure", false),
    CASCADE_EXHAUSTED("cascade_exhausted", false),
    FOREGROUND_FAILED("foreground_failed", false),
    CONFIG_MISSING("config_missing", false),
    NOTIFICATION_IDLE("notification_idle", false);

    /** Exit cause recorded for this stop origin. */
    val holdExitCause: String
        get() = when (this) {
            // Every origin not listed, including all internal and failure stops, maps to
            // hard_stop.
            ON_REVOKE, PERMISSION_REVOKED -> "revoke"
            ON_DESTROY -> "destroy"
            ACTION_STOP, TILE_STOP, WIDGET_STOP, NOTIFICATION_STOP -> "user_stop"
            else -> "hard_stop"
        }

    companion object {
        const val SOURCE_TILE = "tile"
        const val SOURCE_WIDGET = "widget"
        const val SOURCE_NOTIFICATION = "notification"

        /** Explicit user stops keep their source; all others are internal. */
        @JvmStatic
        @JvmOverloads
        fun forActionStop(explicitUserStop: Boolean, stopSource: String? = null): StopOrigin =
            if (!explicitUserStop) ACTION_STOP_INTERNAL else when (stopSource) {
                // An explicit stop with a null or unknown source becomes ACTION_STOP; a
                // non-explicit stop is always ACTION_STOP_INTERNAL.
                SOURCE_WIDGET -> WIDGET_STOP
                SOURCE_TILE -> TILE_STOP
                SOURCE_NOTIFICATION -> NOTIFICATION_STOP
                else -> ACTION_STOP
            }

        /** Permission withdrawal is a revocation, not a generic hard failure. */
        @JvmStatic
        fun forStartFailure(reason: String): StopOrigin = when {
            // Only CASCADE_EXHAUSTED needs an exact match; permission reasons match by prefix, and
            // anything else is START_FAILURE.
            reason == "CASCADE_EXHAUSTED" -> CASCADE_EXHAUSTED
            reason.startsWith("VPN_PERMISSION_REQUIRED") ||
                reason.startsWith("VPN permission") -> PERMISSION_REVOKED
            else -> START_FAILURE
        }
    }
}
