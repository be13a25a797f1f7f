/*
 * Holds one path identity per thread: arm clears it, record stores it, and taken reads it back.
 */
package com.soltanex

object ApiPathCapture {
    private val last = ThreadLocal<ApiPathIdentity>()

    @JvmStatic
    fun arm() {
        last.remove()
    }

    @JvmStatic
    fun record(identity: ApiPathIdentity) {
        last.set(identity)
    }

    @JvmStatic
    fun taken(): ApiPathIdentity? = last.get()

    /**
     * A null identity or a non-positive handle never matches, even when both sides are equal.
     */
    @JvmStatic
    fun samePath(
        first: ApiPathIdentity?,
        second: ApiPathIdentity?,
    ): Boolean = first != null && first.networkHandle > 0L && first == second
}
