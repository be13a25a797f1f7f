/*
 * Puts a waiting-for-network message in the status text, and skips this when the view is null.
 */
package com.soltanex

suspend fun MainActivity.enterRecoveryModeStatusHandler() {
    statusText?.text = "Ожидание сети..."
}
