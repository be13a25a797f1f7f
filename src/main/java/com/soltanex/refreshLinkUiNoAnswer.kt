package com.soltanex

/**
 * Same as refreshLinkUiUnlinked: this only calls updateLinkUI.
 */
@Suppress("UnusedReceiverParameter")
internal fun MainActivity.refreshLinkUiNoAnswer() {
    updateLinkUI()
}
