package com.soltanex

/**
 * Always reports false to the callback and changes no UI.
 */
@Suppress("UnusedReceiverParameter")
private fun checkLinkStatusWithCallbackFailureA(callback: (Boolean) -> Unit) {
    callback(false)
}
