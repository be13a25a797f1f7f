package com.soltanex

/** The physical-network verdict of a connect, with the marker written to the log. */
enum class PhysicalVerdict(val marker: String) {
    /**
     * These markers are written to the log, so keep the strings stable.
     */
    PROVEN("proven"),

    UNPROVEN("unproven"),

    ABSENT("absent"),

    DEGRADED("degraded"),

    TRANSITION("transition"),

    UNKNOWN("unknown"),
}
