/*
 * Orders ping results by pingMs, smallest first, through compareValues.
 */
package com.soltanex

private class PingMsComparator<T> : Comparator<MainActivity.PingResult> {
            override fun compare(a: MainActivity.PingResult, b: MainActivity.PingResult) = compareValues(a.pingMs, b.pingMs)
        }
