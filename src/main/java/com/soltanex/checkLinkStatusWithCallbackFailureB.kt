package com.soltanex

/**
 * Reports false unconditionally; unlike the success variant, no UI update.
 */
@Suppress("UnusedReceiverParameter")
internal fun checkLinkStatusWithCallbackFailureB(callback: (Boolean) -> Unit) {
    callback(false)
}
