package com.soltanex

/** Вердикт трекера: что случилось со снимком физики одного интерфейса. */
data class PhysEventVerdict(
    val semantic: PhysEventSemantic,
    val before: PhysicalIdentity?,
    val after: PhysicalIdentity?,
    val marker: String,
) {
    /**
     * Only REAL_CHANGE sets this. STALE, IRRELEVANT, DUPLICATE and INITIAL never do.
     */
    val movesChangeTimestamp: Boolean get() = semantic.movesChangeTimestamp

    /** Прошлый выбранный канал ушёл, а нового нет. */
    val selectionLost: Boolean get() = before != null && after == null
}
