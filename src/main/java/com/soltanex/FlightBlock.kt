package com.soltanex

/**
 * A parameterless block that returns a result, usable as a SAM from Kotlin and Java.
 */
fun interface FlightBlock<T> {
    /**
     * Java implementations may throw checked exceptions, and Java callers must handle Exception.
     */
    @Throws(Exception::class)
    fun call(): T
}
