/*
 * Immutable record of one result: a success flag, its time, and via.
 */
package com.soltanex.neon

data class LogHistItem(val ok: Boolean, val time: String, val via: String)
