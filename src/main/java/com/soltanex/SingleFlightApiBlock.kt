package com.soltanex

/** Выполняет блок API в текущей корутине и возвращает его результат. */
private suspend fun <T> singleFlightApiBlock(block: suspend () -> T): T {
    // Runs block once per call; its result and exceptions go straight to the caller.
    return block()
}
