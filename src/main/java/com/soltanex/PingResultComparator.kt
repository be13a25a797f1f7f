/*
 * Orders PingResults by pingMs in ascending order, so smaller values sort first.
 */
package com.soltanex

import com.soltanex.MainActivity.PingResult

class PingResultComparator : Comparator<PingResult> {
    override fun compare(a: PingResult, b: PingResult) = a.pingMs.compareTo(b.pingMs)
}
