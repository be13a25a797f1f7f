/*
 * Leaves recovery mode, then restarts the cascade with a reason label naming this path.
 */
package com.soltanex

suspend fun MainActivity.enterRecoveryModeNetworkBackHandler() {
    isInRecoveryMode = false  // Reset flag
    startCascade(reason = "recovery-network-back")
}
