/*
 * A private wrapper that suspends until fetchAllServersSuspend returns.
 */
package com.soltanex

@Suppress("UnusedReceiverParameter")
private suspend fun MainActivity.fetchServersForAutoSelect() {
    fetchAllServersSuspend()
}
