/*
 * Turns integer install status codes into log names and into two decisions: whether the pending
 * update state is cleared and whether a later attempt is snoozed. marker builds one log line from
 * statusName and sanitizeMessage.
 */
package com.soltanex

/**
 * Maps PackageInstaller outcomes to names and pending/snooze decisions.
 * Only ordinary install success clears the pending state.
 */
object UpdateInstallPolicy {
    /**
     * The values are the same as the STATUS_* codes of Android's PackageInstaller.
     */
    const val STATUS_SUCCESS = 0
    const val STATUS_PENDING_USER_ACTION = -1
    const val STATUS_FAILURE = 1
    const val STATUS_FAILURE_BLOCKED = 2
    const val STATUS_FAILURE_ABORTED = 3
    const val STATUS_FAILURE_INVALID = 4
    const val STATUS_FAILURE_CONFLICT = 5
    const val STATUS_FAILURE_STORAGE = 6
    const val STATUS_FAILURE_INCOMPATIBLE = 7
    const val STATUS_FAILURE_TIMEOUT = 8

    const val CONFIRM_GRACE_MS = 30_000L

    private const val MAX_MESSAGE_CHARS = 120

    @JvmStatic
    fun statusName(status: Int): String = when (status) {
        STATUS_SUCCESS -> "success"
        STATUS_PENDING_USER_ACTION -> "pending_user_action"
        STATUS_FAILURE -> "failure"
        STATUS_FAILURE_BLOCKED -> "failure_blocked"
        STATUS_FAILURE_ABORTED -> "failure_aborted"
        STATUS_FAILURE_INVALID -> "failure_invalid"
        STATUS_FAILURE_CONFLICT -> "failure_conflict"
        STATUS_FAILURE_STORAGE -> "failure_storage"
        STATUS_FAILURE_INCOMPATIBLE -> "failure_incompatible"
        STATUS_FAILURE_TIMEOUT -> "failure_timeout"
        else -> "unknown_$status"
    }

    @JvmStatic
    fun clearsPending(status: Int): Boolean = status == STATUS_SUCCESS

    /**
     * Only a user abort (3) snoozes; other failures, such as storage (6), neither snooze nor clear
     * the pending state.
     */
    @JvmStatic
    fun snoozesAfter(status: Int): Boolean = status == STATUS_FAILURE_ABORTED

    @JvmStatic
    fun sanitizeMessage(message: String?): String {
        // Whitespace runs become one underscore so the message stays a single token, so "  disk
        // full\n" becomes "disk_full"; a null or blank message gives "-", and the result is cut at
        // 120 characters.
        val compact = (message ?: "")
            .trim()
            .replace(Regex("\\s+"), "_")
        return if (compact.isEmpty()) "-" else compact.take(MAX_MESSAGE_CHARS)
    }

    @JvmStatic
    fun marker(status: Int, version: Int, installed: Int, message: String?): String =
        "UPDATE_INSTALL_RESULT status=${statusName(status)} version=$version " +
            "installed=$installed message=${sanitizeMessage(message)}"
}
