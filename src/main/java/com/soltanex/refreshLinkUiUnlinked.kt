/*
 * Refreshes the link UI without reporting a result to anyone.
 */
package com.soltanex

@Suppress("UnusedReceiverParameter")
internal fun MainActivity.refreshLinkUiUnlinked() {
    updateLinkUI()
}
