package com.soltanex.neon

/** Получатель изменений тревоги о мёртвом сервере. */
fun interface DeadServerAlertSink {
    /**
     * alert is nullable, so implementations must handle a null value.
     */
    fun onAlertChanged(alert: DeadServerAlert?)
}
