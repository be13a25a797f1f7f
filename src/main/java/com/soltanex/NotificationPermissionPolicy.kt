package com.soltanex

/**
 * Pure decision core for the runtime POST_NOTIFICATIONS request. The decision is keyed on a
 * persisted "already prompted" flag so the product never re-prompts after the first answer.
 */
object NotificationPermissionPolicy {

    /** Android 13. Below this the grant is install-time; no runtime prompt exists. */
    const val TIRAMISU = 33

    /** Delay before the prompt is shown. */
    const val PROMPT_DELAY_MS = 800L

    enum class Action { ASK, ALREADY, SKIP }

    /**
     * @param sdkInt runtime SDK level.
     * @param granted current POST_NOTIFICATIONS grant state (only meaningful at TIRAMISU+).
     * @param promptedBefore persisted "already prompted" flag.
     */
    @JvmStatic
    fun decide(sdkInt: Int, granted: Boolean, promptedBefore: Boolean): Action = when {
        // Checked first because granted only means something at 33+; below that the result is
        // ALREADY even when granted is false.
        sdkInt < TIRAMISU -> Action.ALREADY             // < T: install-time grant, no runtime prompt
        granted -> Action.ALREADY                       // already allowed
        // Checked after granted, so a user who allowed it later gets ALREADY, not SKIP.
        promptedBefore -> Action.SKIP                   // never re-prompt after the first answer
        else -> Action.ASK                              // >= T, not granted, never asked → ask once
    }

    /** Single log marker for the permission flow. */
    @JvmStatic
    fun marker(result: String, site: String, prompted: Boolean): String =
        "NOTIF_PERMISSION result=$result site=$site prompted=${if (prompted) 1 else 0}"
}
