/*
 * A private helper that only passes false to the callback.
 */
package com.soltanex

@Suppress("UnusedReceiverParameter")
private fun reportLinkCheckFailed(callback: (Boolean) -> Unit) {
    callback(false)
}
