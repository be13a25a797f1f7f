package com.soltanex

/**
 * Классифицирует физ. события выбранного интерфейса в пределах поколения
 * ([onSelection]/[onLost] возвращают вердикт) и ведёт снимок выбранного ([selected]).
 * Вне [sink] нет I/O.
 */
class PhysicalEventTracker(
    private val sink: MarkerSink = MarkerSink { VpnLogger.w(it) },
) {
    // `selected` — последний выбранный снимок; `observed` — была ли уже физика в этом поколении.
    private var selected: PhysicalIdentity? = null
    private var observed = false
    // The generation stays -1 until register, so events carrying any other generation before then
    // are STALE.
    private var generation: Long = -1L

    @Synchronized
    fun selected(): PhysicalIdentity? = selected

    @Synchronized
    fun currentGeneration(): Long = generation

    /** Начать поколение [gen] с базовым снимком [baseline]. */
    @Synchronized
    fun register(gen: Long, baseline: PhysicalIdentity?) {
        // A new generation resets observed. The INITIAL marker always has a null before, whatever
        // the baseline.
        generation = gen
        selected = baseline
        observed = false
        sink.emit(
            PhysicalEventMarkers.event(PhysEventSemantic.INITIAL, null, baseline, "register", null, gen),
        )
    }

    @Synchronized
    fun onSelection(gen: Long, kind: String, eventId: Long?, next: PhysicalIdentity?): PhysEventVerdict {
        // A stale event leaves the state untouched and reports the current selection as both
        // before and after.
        if (gen != generation) {
            return verdict(PhysEventSemantic.STALE, selected, selected, kind, eventId, gen)
        }
        val prev = selected
        val nextId = next?.id

        val semantic: PhysEventSemantic
        when {
            // null to null counts as DUPLICATE once physics has been seen in this generation, and
            // as IRRELEVANT before that.
            prev == null && next == null ->
                semantic = if (observed) PhysEventSemantic.DUPLICATE else PhysEventSemantic.IRRELEVANT
            prev == null && !observed ->
                semantic = PhysEventSemantic.INITIAL // первая выбранная основа
            // The same snapshot reported under another interface id is IRRELEVANT. A null eventId
            // makes it DUPLICATE.
            prev != null && next != null ->
                semantic = when {
                    prev != next -> PhysEventSemantic.REAL_CHANGE
                    // Тот же снимок, но событие от другого интерфейса
                    eventId != null && nextId != null && eventId != nextId -> PhysEventSemantic.IRRELEVANT
                    else -> PhysEventSemantic.DUPLICATE
                }
            else -> semantic = PhysEventSemantic.REAL_CHANGE // физика появилась или пропала
        }
        // observed only goes from false to true within a generation; register is the only reset.
        observed = observed || prev != null || next != null
        // selected is replaced for every non-stale verdict, including DUPLICATE and IRRELEVANT.
        selected = next
        return verdict(semantic, prev, next, kind, eventId, gen)
    }

    /** Потеря невыбранного интерфейса при неизменном выбранном — IRRELEVANT. */
    @Synchronized
    fun onLost(gen: Long, lostId: Long, next: PhysicalIdentity?): PhysEventVerdict {
        if (gen != generation) {
            return verdict(PhysEventSemantic.STALE, selected, selected, "lost", lostId, gen)
        }
        val prev = selected
        // Losing an interface other than the selected one, with the selection unchanged,
        // short-circuits. Any other loss is classified as a selection event of kind "lost".
        if (prev != null && prev.id != lostId && next == prev) {
            return verdict(PhysEventSemantic.IRRELEVANT, prev, prev, "lost", lostId, gen)
        }
        return onSelection(gen, "lost", lostId, next)
    }

    private fun verdict(
        semantic: PhysEventSemantic,
        prev: PhysicalIdentity?,
        next: PhysicalIdentity?,
        kind: String,
        eventId: Long?,
        gen: Long,
    ): PhysEventVerdict {
        val m = PhysicalEventMarkers.event(semantic, prev, next, kind, eventId, gen)
        // Every verdict, STALE included, is emitted to the sink while the tracker lock is held.
        sink.emit(m)
        return PhysEventVerdict(semantic, prev, next, m)
    }
}
