package com.soltanex.neon

/**
 * Тревога «выбранный сервер мёртв»: ключ сервера, имя, поколение и момент постановки.
 * Показывается только для текущих поколения и ключа и не старше MAX_AGE_MS
 * (см. [DeadServerAlertPolicy.canShow]).
 */
data class DeadServerAlert(
    val key: String,        // ключ сервера, сравнивается с текущим ключом выбора
    val name: String,       // имя сервера
    val generation: Long,   // поколение, в котором тревога поставлена
    val raisedAtMs: Long,   // момент постановки, мс (для MAX_AGE_MS)
)
