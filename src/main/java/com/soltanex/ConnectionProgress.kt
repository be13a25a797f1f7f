package com.soltanex

/**
 * The user-facing state of the connection, owned by MyVpnService through [VpnProgressState].
 * Only SWITCHING is a cascade in flight; the others are settled states.
 */
enum class ConnectionProgress(val userVisibleText: String, val cascadeInFlight: Boolean = false) {
    OFF("Отключено"),
    SWITCHING("Подключаемся…", cascadeInFlight = true),
    CONNECTED("Подключено"),
    FAILED("Не удалось подключиться"),
    RETRYING("Нет доступных серверов"),
    WAITING_PHYSICAL("Ожидаем сеть…"),
}
