/*
 * Decides, from each reported connection progress and an elapsed time, whether to keep waiting,
 * treat the service as committed, hold, or give up. Callers feed onProgress repeatedly, and the
 * instance remembers whether any non-OFF state was seen.
 */
package com.soltanex

class ServiceCommitWaitPolicy
    @JvmOverloads
    constructor(
        private val timeoutMs: Long = 20_000L,
        private val firstProgressTimeoutMs: Long = 6_000L,
    ) {
        // Volatile, so observedProgress on another thread sees a flag set by onProgress.
        @Volatile
        private var sawProgress = false

        fun observedProgress(): Boolean = sawProgress

        fun onProgress(
            progress: ConnectionProgress,
            elapsedMs: Long,
        ): Decision {
            if (progress != ConnectionProgress.OFF) {
                sawProgress = true
            }
            return when (progress) {
                ConnectionProgress.CONNECTED -> Decision.COMMITTED
                ConnectionProgress.WAITING_PHYSICAL -> Decision.HELD
                ConnectionProgress.RETRYING,
                ConnectionProgress.FAILED,
                -> Decision.FAILED
                // With the defaults, OFF at 5,000 ms with nothing seen yet waits, while OFF at
                // 6,000 ms or after any non-OFF state fails.
                ConnectionProgress.OFF ->
                    if (!sawProgress && elapsedMs < firstProgressTimeoutMs) {
                        Decision.WAIT
                    } else {
                        Decision.FAILED
                    }
                else ->
                    if (elapsedMs >= timeoutMs) {
                        Decision.FAILED
                    } else {
                        Decision.WAIT
                    }
            }
        }

        enum class Decision {
            WAIT,
            COMMITTED,
            HELD,
            FAILED,
        }
    }
