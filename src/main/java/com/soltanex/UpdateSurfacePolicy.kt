package com.soltanex

import kotlin.jvm.JvmStatic

/**
 * Decides whether the pending update is announced with a non-blocking banner or
 * a blocking dialog. A snooze applies to the same version for 24 hours; forced
 * updates always block and ignore any snooze.
 */
object UpdateSurfacePolicy {
    enum class Surface(val marker: String) { NONE("none"), BANNER("banner"), DIALOG("dialog") }

    /** Length of a snooze window. */
    const val SNOOZE_MS = 24L * 60L * 60L * 1000L

    @JvmStatic
    fun surface(pendingVersion: Int, forced: Boolean, snoozedVersion: Int, snoozedUntil: Long, nowMs: Long): Surface = when {
        // A version of zero or below means nothing is pending.
        pendingVersion <= 0 -> Surface.NONE
        forced -> Surface.DIALOG
        // A snooze matches only its exact version and ends at snoozedUntil, since the comparison
        // is strict. Example: a snooze at t lasts until t + 86,400,000 ms.
        snoozedVersion == pendingVersion && nowMs < snoozedUntil -> Surface.BANNER
        else -> Surface.DIALOG
    }

    /** Instant until which a dismissed non-forced version stays a banner. */
    @JvmStatic fun snoozeUntil(nowMs: Long): Long = nowMs + SNOOZE_MS

    /** Marker recording which surface carried an available update. */
    @JvmStatic
    fun marker(surface: Surface, version: Int, forced: Boolean): String =
        "UPDATE_SURFACE shown=${surface.marker} version=$version forced=${if (forced) 1 else 0}"
}
