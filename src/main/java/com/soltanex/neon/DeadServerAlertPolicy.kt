package com.soltanex.neon

import com.soltanex.SocksTunnelProbe

/**
 * Классификация probe-результата в сигнал доставки + применимость тревоги (поколение/возраст/ключ).
 *
 * Стадии SocksTunnelProbe.Result разделяются так:
 *  - локальные стадии config/socks_connect/socks_greeting/socks_auth → локальная плоскость
 *    недоступна (LOCAL_PLANE_DOWN);
 *  - tls, http, а также exception с SocketTimeoutException/SSL* → подозрение на сервер
 *    (SERVER_SUSPECT);
 *  - прочие стадии и исключения → SKIP.
 */
object DeadServerAlertPolicy {
    /** Сколько подозрительных probe подряд требуется для тревоги. */
    const val REQUIRED_SUSPECT_STREAK = 3

    /** Возраст свежести: тревогу старше не показываем. */
    const val MAX_AGE_MS = 90_000L

    @JvmStatic
    fun classify(result: SocksTunnelProbe.Result?): DeadServerSignal = when {
        result == null -> DeadServerSignal.SKIP
        // ok wins over stage, so a successful result is never classified by its stage.
        result.ok -> DeadServerSignal.HEALTHY
        else -> when (result.stage) {
            "socks_connect", "config", "socks_greeting", "socks_auth" ->
                DeadServerSignal.LOCAL_PLANE_DOWN
            "tls" -> DeadServerSignal.SERVER_SUSPECT
            "http" -> DeadServerSignal.SERVER_SUSPECT
            "exception" -> classifyException(result.message)
            else -> DeadServerSignal.SKIP
        }
    }

    private fun classifyException(message: String): DeadServerSignal {
        // message — "Тип: текст". Классифицируем по типу исключения.
        val type = message.substringBefore(':').trim()
        return when {
            // Only the exact simple type name matches, so a qualified name like
            // "java.net.ConnectException" falls through to SKIP.
            type == "ConnectException" -> DeadServerSignal.LOCAL_PLANE_DOWN
            type == "SocketTimeoutException" -> DeadServerSignal.SERVER_SUSPECT
            // Any type beginning with "SSL" counts, e.g. "SSLHandshakeException".
            type.startsWith("SSL") -> DeadServerSignal.SERVER_SUSPECT
            else -> DeadServerSignal.SKIP   // непонятное исключение — без тревоги
        }
    }

    /**
     * serverKey: отпечаток текущего выбора. selectedUid (без пробелов по краям), если он
     * не пуст; иначе headlessKey без пробелов по краям.
     */
    @JvmStatic
    fun serverKey(selectedUid: String, headlessKey: String): String =
        selectedUid.trim().ifEmpty { headlessKey.trim() }

    /** Ключ для персистентного дедупа: только непустые и не общие ключи ([GENERIC_KEYS]);
     *  иначе null. */
    @JvmStatic
    fun persistableDismissalKey(key: String): String? =
        key.takeIf { it.isNotEmpty() && it !in GENERIC_KEYS }

    /**
     * Negative when nowMs is earlier than raisedAtMs; isFresh rejects negative ages.
     */
    @JvmStatic
    fun ageMs(alert: DeadServerAlert, nowMs: Long): Long = nowMs - alert.raisedAtMs

    /** Свежая ли тревога: не старше MAX_AGE. БЕЗ проверки поколения/ключа — для них
        [isCurrentGeneration]/[canShow]. */
    @JvmStatic
    fun isFresh(alert: DeadServerAlert, nowMs: Long): Boolean =
        ageMs(alert, nowMs) in 0..MAX_AGE_MS

    /** Поколение тревоги совпадает с текущим. Отрицательному поколению не доверяем. */
    @JvmStatic
    fun isCurrentGeneration(alert: DeadServerAlert, currentGeneration: Long): Boolean =
        currentGeneration >= 0 && alert.generation == currentGeneration

    /**
     * Можно ли показать тревогу сейчас: сервис жив, поколение и ключ текущие, тревога свежая.
     */
    @JvmStatic
    fun canShow(
        alert: DeadServerAlert?,
        serviceAlive: Boolean,
        currentGeneration: Long,
        currentKey: String,
        nowMs: Long,
    ): Boolean {
        if (alert == null || !serviceAlive) return false
        // A negative current generation never matches, even when the alert carries the same
        // negative value.
        if (!isCurrentGeneration(alert, currentGeneration)) return false
        if (alert.key != currentKey) return false
        // The range is inclusive: an age of 90000 ms still shows, but 90001 ms does not.
        return isFresh(alert, nowMs)
    }

    private val GENERIC_KEYS = setOf("xhttp") // общие ключи, не указывающие на конкретный сервер
}
