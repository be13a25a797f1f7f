package com.soltanex

/**
 * Reports false unconditionally; unlike refreshLinkUiLinked, no UI update.
 */
@Suppress("UnusedReceiverParameter")
internal fun reportLinkCheckNoAnswer(callback: (Boolean) -> Unit) {
    callback(false)
}
