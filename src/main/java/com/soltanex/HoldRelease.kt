package com.soltanex

/**
 * Causes for releasing a probe hold; `explicitUser` marks the causes
 * that come from an explicit user or OS action.
 */
enum class HoldRelease(val marker: String, val explicitUser: Boolean) {
    USER_STOP("user_stop", explicitUser = true),
    /** OS revoke. */
    ON_REVOKE("on_revoke", explicitUser = true),
    PHYSICAL_PROVEN("physical_proven", explicitUser = false),
    INTERNAL_START("internal_start", explicitUser = false),
    QUICK_CONNECT("quick_connect", explicitUser = false),
    ACTIVITY_RESUME("activity_resume", explicitUser = false),
    WAKE_JOB("wake_job", explicitUser = false),
    TIMER("timer", explicitUser = false),
    /**
     * A user retry is not explicit; only USER_STOP and ON_REVOKE set explicitUser.
     */
    USER_RETRY("user_retry", explicitUser = false),
}
