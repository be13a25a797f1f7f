package com.soltanex

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/**
 * Logs the intentional TelephonyCallback permission posture at runtime without flooding per call.
 */
object TelephonyPermissionNotice {
    const val MESSAGE =
        "TelephonyCallback: READ_PHONE_STATE not requested by design — post-call cascade dormant"

    private val logged = AtomicBoolean(false)

    /**
     * Only the first caller gets true until reset, even across threads.
     */
    @JvmStatic
    fun shouldLog(): Boolean = logged.compareAndSet(false, true)

    @JvmStatic
    fun reset() {
        logged.set(false)
    }
}
