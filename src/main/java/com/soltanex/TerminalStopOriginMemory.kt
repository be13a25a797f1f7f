package com.soltanex

/** Resolves service destruction through the last remembered stop request. */
class TerminalStopOriginMemory {
    data class Decision(val source: StopOrigin, val cause: StopOrigin) {
        val clearsUserIntent: Boolean get() = cause.clearsUserIntent
        val holdExitCause: String get() = cause.holdExitCause
    }

    private var remembered: StopOrigin? = null

    /**
     * Non-destroy sources are remembered, except that an origin clearing user intent is not replaced by one
     * that doesn't; ON_DESTROY resolves to the remembered cause.
     */
    @Synchronized
    fun resolve(source: StopOrigin): Decision {
        // A destroy with nothing remembered resolves to ON_DESTROY itself. ON_DESTROY is never
        // stored.
        if (source == StopOrigin.ON_DESTROY) return Decision(source, remembered ?: StopOrigin.ON_DESTROY)
        val previous = remembered
        // Example: a user-intent-clearing origin followed by a non-clearing one keeps the first
        // origin. A later clearing origin replaces it.
        remembered = if (previous == null || source.clearsUserIntent || !previous.clearsUserIntent) source else previous
        return Decision(source, source)
    }

    /** A new accepted start does not inherit old stop context. */
    @Synchronized fun onAcceptedStart() { remembered = null }
}
