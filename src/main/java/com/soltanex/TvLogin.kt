package com.soltanex

import kotlin.jvm.JvmStatic

/** Pure TV-login logic: deep link builder, bounded poll window,
 *  on-screen-keyboard character/backspace handling. */
object TvLogin {
    const val POLL_INTERVAL_MS = 5_000L
    /**
     * Ten minutes; at the 5 s interval that allows about 120 polls.
     */
    const val POLL_WINDOW_MS = 600_000L

    @JvmStatic
    fun botUrl(bot: String, hwid: String): String =
        "https://t.me/$bot?start=apk_$hwid"

    /**
     * False once linked, or once POLL_WINDOW_MS or more has passed since start.
     */
    @JvmStatic
    fun shouldPoll(startedAtMs: Long, nowMs: Long, linked: Boolean): Boolean =
        !linked && nowMs - startedAtMs < POLL_WINDOW_MS

    /**
     * Omits I, L, O, 0 and 1.
     */
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /** Appends [ch] (uppercased) while < 6 chars and it's an allowed
     *  alphabet char; returns [current] unchanged otherwise. */
    @JvmStatic
    fun appendCodeChar(current: String, ch: Char): String {
        val up = ch.uppercaseChar()
        if (up !in ALPHABET || current.length >= 6) return current
        return current + up
    }

    @JvmStatic
    fun backspace(current: String): String = current.dropLast(1)
}
