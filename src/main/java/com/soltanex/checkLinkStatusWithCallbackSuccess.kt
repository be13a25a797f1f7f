package com.soltanex

@Suppress("UnusedReceiverParameter")
internal fun MainActivity.checkLinkStatusWithCallbackSuccess(callback: (Boolean) -> Unit) {
    updateLinkUI()
    // The callback always receives true, after the UI has updated.
    callback(true)
}
