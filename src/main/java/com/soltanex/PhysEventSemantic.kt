package com.soltanex

/**
 * Смысл физ. события для выбранного интерфейса:
 * - [INITIAL] — первое событие поколения с выбранной физикой;
 * - [DUPLICATE] — повтор неизменного снимка;
 * - [REAL_CHANGE] — реально сменилась выбранная физика;
 * - [IRRELEVANT] — событие невыбранного интерфейса;
 * - [STALE] — событие чужого поколения.
 */
enum class PhysEventSemantic(val marker: String) {
    /**
     * These markers are written into log lines, so renaming one changes what log searches match.
     */
    INITIAL("initial"),
    DUPLICATE("duplicate"),
    REAL_CHANGE("real_change"),
    IRRELEVANT("irrelevant"),
    STALE("stale"),
    ;

    /** Только реальная смена выбранной физики двигает отметку смены. */
    val movesChangeTimestamp: Boolean get() = this == REAL_CHANGE
}
