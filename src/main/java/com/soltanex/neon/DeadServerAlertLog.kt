package com.soltanex.neon

/** Лог для тревог о мёртвом сервере. */
fun interface DeadServerAlertLog {
    /**
     * Takes one line of text per call.
     */
    fun w(line: String)
}
