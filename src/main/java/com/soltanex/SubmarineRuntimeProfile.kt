/*
 * A closed set of runtime profiles: Legacy holds direct connection fields and Dual wraps a
 * SubmarineDualConfig.
 */
package com.soltanex

sealed class SubmarineRuntimeProfile {

    data class Legacy @JvmOverloads constructor(
        val domain: String,
        val forcedIp: String?,
        val h3: Boolean,
        val remotePath: String? = null
    ) : SubmarineRuntimeProfile()

    data class Dual(val config: SubmarineDualConfig) : SubmarineRuntimeProfile()
}
