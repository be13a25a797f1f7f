/*
 * Tracks start requests by id in insertion order, holding at most capacity records and evicting
 * the oldest first. Requests enter as PENDING through routed or ensure. Then update moves them
 * between states and attaches a receipt until a settled state freezes them. ackable and
 * invalidateAll scan the unsettled records for receipts. All map access is synchronized; only id
 * allocation relies on the atomic counter.
 */
package com.soltanex

import java.util.concurrent.atomic.AtomicLong

/** Bounded ledger of start requests and their commit receipts. */
class AutoStartLedger(private val capacity: Int = 64) {
    /**
     * The first id handed out is 1.
     */
    private val ids = AtomicLong(0L)
    private val records = LinkedHashMap<Long, Record>()

    fun nextRequestId(): Long = ids.incrementAndGet()

    @Synchronized
    fun routed(request: AutoStartRequest) {
        // Routing an existing id resets it to PENDING, but LinkedHashMap keeps its original
        // position, so its eviction order is unchanged.
        records[request.requestId] =
            Record(request, AutoRequestState.PENDING, "routed", null)
        // Evict the oldest entries beyond capacity.
        while (records.size > capacity) records.remove(records.keys.firstOrNull() ?: break)
    }

    @Synchronized
    fun ensure(request: AutoStartRequest) {
        // Unlike routed, this leaves an existing record untouched.
        if (records.containsKey(request.requestId)) return
        records[request.requestId] =
            Record(request, AutoRequestState.PENDING, "service_trigger", null)
        while (records.size > capacity) records.remove(records.keys.firstOrNull() ?: break)
    }

    @Synchronized
    fun outcome(requestId: Long): AutoRequestOutcome {
        // Evicted or never-recorded ids report UNKNOWN, which is TERMINAL.
        val record = records[requestId] ?: return AutoRequestOutcome.UNKNOWN
        return AutoRequestOutcome(record.state, record.reason, record.receipt)
    }

    @Synchronized
    fun update(
        requestId: Long,
        state: AutoRequestState,
        reason: String,
        receipt: AutoCommitReceipt? = null,
    ): AutoCommitReceipt? {
        val record = records[requestId] ?: return null
        // Settled records are frozen, and the call only returns their stored receipt.
        if (record.state.settled) return record.receipt
        record.state = state
        record.reason = reason
        // A null receipt keeps the one already stored.
        if (receipt != null) record.receipt = receipt
        return record.receipt
    }

    @Synchronized
    fun ackable(ownerEpisode: Long, runtimeGeneration: Long): List<AutoCommitReceipt> =
        records.values.mapNotNull { record ->
            val receipt = record.receipt
            // A record qualifies only if it is unsettled and its receipt matches its own request
            // id, the episode and the generation.
            if (!record.state.settled && receipt != null && receipt.matches(
                    record.request.requestId,
                    ownerEpisode,
                    runtimeGeneration,
                )
            ) receipt
            else null
        }

    @Synchronized
    fun invalidateAll(reason: String): List<AutoCommitReceipt> {
        val touched = mutableListOf<AutoCommitReceipt>()
        // Every unsettled record becomes TERMINAL, but only those holding a receipt add to the
        // returned list.
        records.values.forEach { record ->
            if (!record.state.settled) {
                record.state = AutoRequestState.TERMINAL
                record.reason = reason
                record.receipt?.let(touched::add)
            }
        }
        return touched
    }

    private class Record(
        val request: AutoStartRequest,
        var state: AutoRequestState,
        var reason: String,
        var receipt: AutoCommitReceipt?,
    )
}
