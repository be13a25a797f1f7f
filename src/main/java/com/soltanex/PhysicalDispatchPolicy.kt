/*
 * Decides whether a tracker verdict for a selection or loss event goes on to dispatch, and formats
 * the log line for the events it drops. A STALE verdict is always dropped. An IRRELEVANT verdict
 * is dropped only when the selection is unchanged and the event came from another id. Everything
 * else is admitted.
 */
package com.soltanex

/** Решение диспатча события селекции/потери: допускать ли его дальше. */
object PhysicalDispatchPolicy {
    enum class Admission(val marker: String) {
        ADMIT("admit"),
        SKIP_NONSELECTED("nonselected_secondary"),
        SKIP_STALE("stale_generation"),
        ;

        val admits: Boolean get() = this == ADMIT
    }

    @JvmStatic
    fun admit(verdict: PhysEventVerdict, eventId: Long?): Admission =
        when {
            verdict.semantic == PhysEventSemantic.STALE -> Admission.SKIP_STALE
            // Admitted when nothing is selected, when before and after differ, or when eventId is
            // null or equals the selected id. For example, before == after with id 5 and eventId 7
            // gives SKIP_NONSELECTED.
            verdict.semantic == PhysEventSemantic.IRRELEVANT -> {
                // Выбранный интерфейс не изменился, а событие пришло от другого id —
                // это невыбранный интерфейс, пропускаем.
                val sel = verdict.after
                when {
                    sel == null -> Admission.ADMIT
                    verdict.before != sel -> Admission.ADMIT // fail-safe
                    eventId != null && eventId != sel.id -> Admission.SKIP_NONSELECTED
                    else -> Admission.ADMIT
                }
            }
            else -> Admission.ADMIT
        }

    /** Парсимый маркер пропущенного события. */
    @JvmStatic
    fun skippedMarker(
        admission: Admission,
        verdict: PhysEventVerdict,
        kind: String,
        eventId: Long?,
        generation: Long,
    ): String = buildString {
        // The keys are written in a fixed order. A missing audit or event id is printed as "none".
        append("PHYS_DISPATCH_SKIPPED reason=")
        append(admission.marker)
        append(" semantic=")
        append(verdict.semantic.marker)
        append(" source=")
        append(kind)
        append(" selected=")
        append(PhysicalIdentity.label(verdict.after))
        append(" selected_audit=")
        append(verdict.after?.audit ?: "none")
        append(" event_id=")
        append(eventId ?: "none")
        append(" generation=")
        append(generation)
    }
}
