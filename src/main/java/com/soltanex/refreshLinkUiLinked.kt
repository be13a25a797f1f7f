/*
 * Refreshes the link UI, then passes true to the callback.
 */
package com.soltanex

@Suppress("UnusedReceiverParameter")
internal fun MainActivity.refreshLinkUiLinked(callback: (Boolean) -> Unit) {
    updateLinkUI()
    callback(true)
}
