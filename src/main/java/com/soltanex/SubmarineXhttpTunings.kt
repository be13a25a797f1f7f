/*
 * Turns persisted XHTTP post-interval and XUDP concurrency settings into a SubmarineXhttpTuning.
 * Each value is kept only if it is in its fixed allowed set, and the default replaces it
 * otherwise. When overrides are not allowed, the DEFAULT preset is returned. The menu option keys
 * are exactly the allowed values as strings, so any key picked from a menu passes normalization
 * unchanged.
 */
package com.soltanex

import kotlin.jvm.JvmStatic

/** SUBMARINE XHTTP override presets and their menu options. */
object SubmarineXhttpTunings {
    const val DEFAULT_POST_INTERVAL_MS = 5
    const val DEFAULT_XUDP_CONCURRENCY = 16

    /**
     * These sets are checked by the normalize functions, so a value outside them, such as 7 ms or
     * a concurrency of 0, falls back to its default.
     */
    private val allowedPostIntervals = setOf(1, 5, 10, 20, 25, 40)
    private val allowedXudpConcurrencies = setOf(1, 4, 5, 10, 16, 25)

    @JvmField
    val DEFAULT = SubmarineXhttpTuning(
        postIntervalMs = DEFAULT_POST_INTERVAL_MS,
        xudpConcurrency = DEFAULT_XUDP_CONCURRENCY,
    )

    @JvmStatic
    fun normalizePostIntervalMs(value: Int): Int =
        if (value in allowedPostIntervals) value else DEFAULT_POST_INTERVAL_MS

    @JvmStatic
    fun normalizeXudpConcurrency(value: Int): Int =
        if (value in allowedXudpConcurrencies) value else DEFAULT_XUDP_CONCURRENCY

    /**
     * When allowOverride is false, the persisted values are ignored, even valid ones. When it is
     * true, each field is normalized on its own, so (7, 4) gives (5, 4).
     */
    @JvmStatic
    fun resolve(persistedPostIntervalMs: Int, persistedXudpConcurrency: Int, allowOverride: Boolean): SubmarineXhttpTuning =
        if (allowOverride) {
            SubmarineXhttpTuning(
                postIntervalMs = normalizePostIntervalMs(persistedPostIntervalMs),
                xudpConcurrency = normalizeXudpConcurrency(persistedXudpConcurrency),
            )
        } else {
            DEFAULT
        }

    @JvmStatic
    fun postIntervalMenuOptions(): List<Pair<String, String>> = listOf(
        "1" to "1 ms",
        "5" to "5 ms (baseline 300)",
        "10" to "10 ms",
        "20" to "20 ms",
        "25" to "25 ms",
        "40" to "40 ms",
    )

    @JvmStatic
    fun xudpConcurrencyMenuOptions(): List<Pair<String, String>> = listOf(
        "1" to "1",
        "4" to "4",
        "5" to "5",
        "10" to "10",
        "16" to "16 (baseline 300)",
        "25" to "25",
    )
}
