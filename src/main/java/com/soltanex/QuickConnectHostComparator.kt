package com.soltanex

import org.json.JSONObject

// Sorts rows whose host equals the pinned Reality host first.
class QuickConnectHostComparator<T>(
    private val pinnedRealityHost: String
) : Comparator<Any> {
    /**
     * b is compared before a, so rows whose host matches sort first. A missing host reads as "".
     * Non-JSONObject items throw ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int {
        return compareValues(
            (b as JSONObject).optString("host") == pinnedRealityHost,
            (a as JSONObject).optString("host") == pinnedRealityHost
        )
    }
}
