package com.soltanex.neon

/**
 * Persisted dismissals for persistable alerts: persist(key) records membership in persisted().
 */
interface DeadServerDismissals {
    /**
     * If this throws, the store treats the alert as not dismissed.
     */
    fun persisted(): Set<String>
    fun persist(key: String)
}
