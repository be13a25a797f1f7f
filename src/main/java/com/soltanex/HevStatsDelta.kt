/*
 * Pairs tx and rx byte counts in one immutable value.
 */
package com.soltanex

data class HevStatsDelta(val txBytes: Long, val rxBytes: Long)
