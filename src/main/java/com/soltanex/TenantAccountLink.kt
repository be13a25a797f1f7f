/*
 * Reads a positive Int or Long identifier, or gives null.
 */
package com.soltanex

internal fun positiveId(value: Any?): Long? =
  when (value) {
    is Int -> value.toLong()
    is Long -> value
    else -> null
  }?.takeIf { it > 0 }
