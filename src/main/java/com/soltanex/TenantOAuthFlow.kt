/*
 * Keeps at most one pending OAuth state. Each start replaces the earlier one, and consume hands it
 * out only once, on an exact match before expiry.
 */
package com.soltanex

import java.util.UUID

/** Single-use, time-bounded OAuth state for one tenant and provider. */
class TenantOAuthFlow {
    data class Pending(val tenant: String, val provider: String, val state: String, val expires: Long)
    private var pending: Pending? = null

    @Synchronized
    fun start(tenant: String, provider: String, now: Long): String {
        // Any other provider throws IllegalArgumentException, and the current pending state is
        // left as it was.
        require(provider in setOf("vk", "google", "yandex"))
        val token = UUID.randomUUID().toString()
        // The state lasts ten minutes. When now is 1_000, expires is 601_000, and a check at
        // exactly 601_000 still passes.
        pending = Pending(tenant, provider, token, now + 10 * 60_000L)
        return token
    }

    @Synchronized
    fun consume(tenant: String, provider: String, state: String, now: Long): Pending? {
        val current = pending ?: return null
        if (current.expires < now) {
            pending = null
            return null
        }
        // A mismatch keeps the state, so a later correct callback can still consume it.
        if (current.tenant != tenant || current.provider != provider || current.state != state) return null
        pending = null
        return current
    }

    @Synchronized
    fun cancel() { pending = null }
}
