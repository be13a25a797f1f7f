package com.soltanex

/**
 * Bounded policy for the TCP `connect()` `EPERM` repair. The failing candidate is excluded from
 * re-selection, and re-selection is allowed at most [maxRetries] times. State is guarded so
 * concurrent `EPERM`s honor the same bound.
 */
class EpermReselectBudget(private val maxRetries: Int = 1) {
    /**
     * Counts granted re-selects only; refusals do not increment it.
     */
    private var used = 0
    private val excludedIds = linkedSetOf<Long>()

    /** Candidates identified as `EPERM`-failing so far; excluded from re-selection. */
    @Synchronized fun excluded(): Set<Long> = LinkedHashSet(excludedIds)

    /** Records an `EPERM` for [id] and returns whether a bounded re-select is allowed. The failing
     * candidate is ALWAYS added to the excluded set; re-selection is bounded to [maxRetries]. */
    @Synchronized fun onEperm(id: Long): Boolean {
        // The id is excluded before the budget check, so a refused re-select still excludes it. A
        // repeated id still uses up budget.
        excludedIds.add(id)
        // With the default of 1, the first EPERM returns true and every later one returns false. A
        // value of 0 or less never allows a re-select.
        if (used >= maxRetries) return false
        used++
        return true
    }

    @Synchronized fun retriesUsed(): Int = used
}
