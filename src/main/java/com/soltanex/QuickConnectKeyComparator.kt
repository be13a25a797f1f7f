package com.soltanex

// Sorts the profile whose candidate key equals the held fallback first.
class QuickConnectKeyComparator<T>(
    private val accepted: AcceptedConfig,
    private val heldFallback: CandidateKey
) : Comparator<Any> {
    /**
     * The arguments are swapped, so the profile whose key equals heldFallback sorts first. Keys
     * are computed with the accepted config hash.
     */
    override fun compare(a: Any, b: Any): Int {
        return compareValues(
            AutoTypedXhttpCandidates.candidateKey(b as TypedXhttpProfile, accepted.configSha256) == heldFallback,
            AutoTypedXhttpCandidates.candidateKey(a as TypedXhttpProfile, accepted.configSha256) == heldFallback
        )
    }
}
