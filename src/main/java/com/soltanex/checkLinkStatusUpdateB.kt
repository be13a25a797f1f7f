package com.soltanex

/**
 * Same as the A variant: this only calls updateLinkUI.
 */
@Suppress("UnusedReceiverParameter")
internal fun MainActivity.checkLinkStatusUpdateB() {
    updateLinkUI()
}
