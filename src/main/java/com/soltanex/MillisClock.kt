/*
 * Single-method interface returning a Long millisecond reading; a lambda can implement it.
 */
package com.soltanex

fun interface MillisClock {
    fun nowMs(): Long
}
