package com.soltanex

/**
 * Same as the A variant: this only calls updateLinkUI.
 */
@Suppress("UnusedReceiverParameter")
private fun MainActivity.checkLinkStatusUpdateB() {
    updateLinkUI()
}
