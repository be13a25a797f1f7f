package com.soltanex

/**
 * Closes an owned descriptor at most once: it adopts the descriptor, closes it inside one
 * synchronized section and records the outcome.
 */
class OwnedDescriptorClose(val descriptor: Int) {
    private var attempted = false
    private var confirmed = false
    var error: Exception? = null
        private set
    // Kept after close() so the adopted handle stays referenced.
    private var retainedHandle: java.io.Closeable? = null

    @Synchronized
    fun closeOnce(adopt: (Int) -> java.io.Closeable): Boolean {
        // Repeat calls return the first outcome without calling adopt again, even if that attempt
        // failed.
        if (attempted) return confirmed
        // Set before adopt so a throwing adopt still counts as the single attempt.
        attempted = true
        try {
            retainedHandle = adopt(descriptor)
            retainedHandle!!.close()
            confirmed = true
        } catch (e: Exception) {
            error = e
        }
        return confirmed
    }
}
