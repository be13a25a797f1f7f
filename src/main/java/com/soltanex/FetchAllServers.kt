/*
 * Suspending MainActivity extension that only delegates to fetchAllServersSuspend and returns once
 * it completes.
 */
package com.soltanex

internal suspend fun MainActivity.fetchAllServers() {
    fetchAllServersSuspend()
}
