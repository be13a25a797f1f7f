/*
 * Only passes false to the callback, with no UI update.
 */
package com.soltanex

@Suppress("UnusedReceiverParameter")
internal fun reportLinkCheckUnlinked(callback: (Boolean) -> Unit) {
    callback(false)
}
