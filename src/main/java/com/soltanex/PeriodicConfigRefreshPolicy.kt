package com.soltanex

/**
 * Чистое решение "пора ли выполнять плановый refresh конфига".
 *
 * Живёт без Android/сети, поэтому предикат покрывается JUnit. Маркер сообщает
 * реальный возраст конфига в часах.
 */
object PeriodicConfigRefreshPolicy {

    /** Конфиг считается [Decision.FRESH], если его принятие младше 6 часов. */
    const val MAX_AGE_MS = 6L * 3_600_000L

    /** Пауза повтора после неудачного refresh. */
    const val FAILURE_BACKOFF_MS = 30L * 60_000L

    enum class Decision(val marker: String) {
        /** Пора запрашивать конфиг. */
        RUN("run"),
        /** Туннель не подтверждён как подключённый — работать нечего. */
        NOT_CONNECTED("not_connected"),
        /** Конфиг принят недавно — запрос на сервер не нужен. */
        FRESH("fresh"),
        /** Недавно случился неудачный refresh — пауза перед повтором. */
        BACKOFF("backoff"),
    }

    /**
     * Решение планового refresh. Время — epoch-мс; если `nowMs` меньше отметки
     * (часы откатились), отметка не учитывается.
     */
    @JvmStatic
    fun decide(nowMs: Long, acceptedAtMs: Long, lastFailureAtMs: Long, verifiedConnected: Boolean): Decision = when {
        // Order matters. A disconnected tunnel wins over everything, and FRESH wins over BACKOFF,
        // so a recent failure is ignored while the config is under 6 hours old.
        !verifiedConnected -> Decision.NOT_CONNECTED
        // A zero stamp means no config was accepted. If the config was accepted at 10:00, it is
        // FRESH at 15:59 and RUN from 16:00, unless a failure happened within 30 minutes. ageHours
        // divides as integers, so 5h59m logs age_h=5.
        acceptedAtMs > 0L && nowMs >= acceptedAtMs && nowMs - acceptedAtMs < MAX_AGE_MS -> Decision.FRESH
        lastFailureAtMs > 0L && nowMs >= lastFailureAtMs && nowMs - lastFailureAtMs < FAILURE_BACKOFF_MS ->
            Decision.BACKOFF
        else -> Decision.RUN
    }

    /** Возраст принятия конфига в часах; `-1` — считать не от чего. */
    @JvmStatic
    fun ageHours(nowMs: Long, acceptedAtMs: Long): Long =
        if (acceptedAtMs > 0L && nowMs >= acceptedAtMs) (nowMs - acceptedAtMs) / 3_600_000L else -1L

    /** Парсимый лог-маркер (`grep CONFIG_PERIODIC_REFRESH`). */
    @JvmStatic
    fun marker(decision: Decision, nowMs: Long, acceptedAtMs: Long): String =
        "CONFIG_PERIODIC_REFRESH action=${if (decision == Decision.RUN) "run" else "skip"} " +
            "reason=${decision.marker} age_h=${ageHours(nowMs, acceptedAtMs)}"
}
