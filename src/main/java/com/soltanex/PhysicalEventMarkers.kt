/*
 * Builds the one PHYS_EVENT line that PhysicalEventTracker emits and stores in each verdict.
 */
package com.soltanex

/** Парсимые лог-маркеры физ. событий трекера. */
object PhysicalEventMarkers {

    /** Строка `PHYS_EVENT` со всеми ключами события. */
    @JvmStatic
    fun event(
        semantic: PhysEventSemantic,
        before: PhysicalIdentity?,
        after: PhysicalIdentity?,
        kind: String,
        eventId: Long?,
        generation: Long,
    ): String = buildString {
        // kind appears under both source and kind, and the two snapshots under both old/new and
        // before/after. changed and moved are 1 only for REAL_CHANGE. A missing audit or event id
        // prints "none".
        append("PHYS_EVENT source=").append(kind)
            .append(" semantic=").append(semantic.marker)
            .append(" changed=").append(if (semantic.movesChangeTimestamp) 1 else 0)
            .append(" old=").append(PhysicalIdentity.label(before))
            .append(" new=").append(PhysicalIdentity.label(after))
            .append(" kind=").append(kind)
            .append(" event_id=").append(eventId ?: "none")
            .append(" before=").append(PhysicalIdentity.label(before))
            .append(" after=").append(PhysicalIdentity.label(after))
            .append(" audit_before=").append(before?.audit ?: "none")
            .append(" audit_after=").append(after?.audit ?: "none")
            .append(" moved=").append(if (semantic.movesChangeTimestamp) 1 else 0)
            .append(" generation=").append(generation)
    }
}
