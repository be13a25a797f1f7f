/*
 * Tracks one account link attempt at a time, with a generation counter that lets calls from an
 * abandoned attempt be dropped. The expected order is begin, then started with the session string,
 * then preview, then confirm. Every method is synchronized on the instance, and a successful
 * confirm blocks further confirms until the next begin.
 */
package com.soltanex

class AccountLinkSession {
    private var generation = 0L
    private var session: String? = null
    private var result: AccountLinkPreview = AccountLinkPreview.Pending
    private var confirmed = false

    @Synchronized
    fun begin(): Long {
        generation += 1
        session = null
        result = AccountLinkPreview.Pending
        confirmed = false
        return generation
    }

    @Synchronized
    fun isCurrent(value: Long): Boolean = value == generation

    @Synchronized
    fun started(value: Long, linkSession: String): Boolean {
        // A stale token fails: after begin returns 3, started(2, ...) returns false and leaves the
        // session unchanged.
        if (value != generation || confirmed || linkSession.isBlank()) return false
        session = linkSession
        return true
    }

    @Synchronized
    fun preview(value: Long, preview: AccountLinkPreview): Boolean {
        if (value != generation || confirmed || session == null) return false
        result = preview
        return true
    }

    @Synchronized
    fun confirm(choice: Long?): AccountLinkConfirmation? {
        // Confirm takes no generation, so it acts on whatever attempt begin last reset.
        val linkSession = session ?: return null
        if (confirmed) return null
        // Ready accepts only a null choice; Choice accepts exactly one of its two ids.
        val valid = when (val value = result) {
            is AccountLinkPreview.Ready -> choice == null
            is AccountLinkPreview.Choice -> choice == value.current || choice == value.other
            is AccountLinkPreview.Completed,
            AccountLinkPreview.SameAccount,
            AccountLinkPreview.Support,
            AccountLinkPreview.Pending,
            AccountLinkPreview.Expired,
            AccountLinkPreview.Error -> false
        }
        if (!valid) return null
        confirmed = true
        return AccountLinkConfirmation(linkSession, choice)
    }
}
