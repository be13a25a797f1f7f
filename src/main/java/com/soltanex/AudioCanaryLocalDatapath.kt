/*
 * Holds three local audio datapath flags, with OFF as the all-false instance.
 */
package com.soltanex

data class AudioCanaryLocalDatapath(
    val dualProfile: Boolean,
    val downlinkPipe: Boolean,
    val bundleApplied: Boolean,
) {
    companion object {
        @JvmField
        val OFF = AudioCanaryLocalDatapath(dualProfile = false, downlinkPipe = false, bundleApplied = false)
    }
}
