/*
 * A string set whose members expire five minutes after their latest add, since a re-add refreshes
 * the timestamp; expiry is lazy, applied only when contains looks an entry up, so size, iteration
 * and remove still see stale entries.
 */
package com.soltanex

import java.util.concurrent.ConcurrentHashMap

internal class FailedServerUidSet : AbstractMutableSet<String>() {
    private val entries = ConcurrentHashMap<String, Long>()
    private val ttl = 5 * 60_000L // 5 минут TTL

    override fun add(element: String): Boolean {
        entries[element] = System.currentTimeMillis()
        return true
    }
    override fun contains(element: String): Boolean {
        val ts = entries[element] ?: return false
        // Example: added at 0 ms and checked at 300001 ms, the entry is evicted and reported
        // absent.
        if (System.currentTimeMillis() - ts > ttl) {
            entries.remove(element)
            return false
        }
        return true
    }
    override val size: Int get() = entries.size
    override fun iterator(): MutableIterator<String> = entries.keys.iterator()
    override fun clear() { entries.clear() }
    override fun remove(element: String): Boolean = entries.remove(element) != null
}
