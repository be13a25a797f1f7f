/*
 * Tallies candidates seen, admitted and excluded per reason, then renders those tallies as
 * one-line markers for filter summaries and terminal accounting; markers read the counters without
 * changing them.
 */
package com.soltanex

internal class CascadeFilterAccounting {
    private var seen: Int = 0
    private var admitted: Int = 0
    /**
     * Reasons never excluded have no entry and read as zero through excludedCount.
     */
    private val excluded: MutableMap<Exclusion, Int> = LinkedHashMap()

    enum class Exclusion(val marker: String) {
        NOT_AUTOSELECT("not_autoselect"),
        H3("h3"),
        QUARANTINED_HOST("bad_host"),
        NOT_DIALABLE("not_dialable"),
        NOT_ELIGIBLE("not_eligible"),
        UNREACHABLE("unreachable"),
        WRONG_TIER("wrong_tier")
    }

    fun onSeen() { seen++ }
    fun onAdmitted() { admitted++ }
    fun onExcluded(reason: Exclusion) { excluded[reason] = (excluded[reason] ?: 0) + 1 }

    fun seenCount(): Int = seen
    fun admittedCount(): Int = admitted
    fun excludedCount(reason: Exclusion): Int = excluded[reason] ?: 0

    fun counters(): String = buildString {
        append("total=").append(seen)
        append(" admitted=").append(admitted)
        // Every reason is printed in enum order, zeros included; for example seen 5, admitted 3
        // and two H3 exclusions give total=5 admitted=3 not_autoselect=0 h3=2, with the remaining
        // markers at 0.
        Exclusion.values().forEach { reason ->
            append(' ').append(reason.marker).append('=').append(excludedCount(reason))
        }
    }

    fun summaryMarker(episode: Long, tier: String): String =
        "CASCADE_FILTER_SUMMARY generation=$episode tier=$tier ${counters()}"

    fun terminalMarker(episode: Long, stage: String, retainedDataplane: Boolean): String {
        val backing = if (retainedDataplane) 1 else 0
        return "CASCADE_TERMINAL_ACCOUNTING generation=$episode stage=$stage ${counters()} retained_dataplane=$backing"
    }
}
