/*
 * Treats a native hash as bound only when it is non-null and exactly 64 upper-case hex characters.
 */
package com.soltanex

import kotlin.jvm.JvmStatic
import kotlin.text.Regex

object HevNativeHashPolicy {
    // Upper-case hex SHA-256 digest.
    private val BOUND_HASH = Regex("^[0-9A-F]{64}$")
    /**
     * This value fails that pattern, so isBound reports it as unbound.
     */
    const val UNBOUND = "UNBOUND_H339"

    @JvmStatic
    fun isBound(value: String?): Boolean = value != null && BOUND_HASH.matches(value)
}
