package com.soltanex.neon

import kotlin.jvm.JvmStatic

/**
 * Когда в РУЧНОМ режиме показывать окно «сервер не отвечает,
 * включить автовыбор?».
 *
 * Отдельная ЧИСТАЯ политика — Compose/android.* не тянет.
 * Любое несоответствие условиям ([canShow]) = окно не показывается.
 */
object ManualTerminalAlertPolicy {
  // Базовый срок годности отказа.
  const val MAX_AGE_MS = 90_000L

  // Сколько подряд hard-fail на один uid = «несколько».
  const val REPEAT_THRESHOLD = 2
  /**
   * 600000 ms. This limit applies once consecutive reaches REPEAT_THRESHOLD.
   */
  const val REPEAT_MAX_AGE_MS = 10 * 60_000L

  /**
   * Окно допустимо только в ручном режиме, при выбранном сервере, когда вину
   * можно возложить на сервер и интернет на телефоне проверен. Окно только
   * СОВЕТУЕТ включить автовыбор и ничего не переключает само.
   */
  @JvmStatic
  fun eligible(manualMode: Boolean, selectedUid: String, blamePermitted: Boolean,
      publicProven: Boolean): Boolean =
    manualMode && selectedUid.isNotBlank() && blamePermitted && publicProven

  @JvmStatic
  fun ageMs(receipt: ManualTerminalReceipt, nowMs: Long): Long = nowMs - receipt.raisedAtMs

  @JvmStatic
  fun repeated(receipt: ManualTerminalReceipt): Boolean =
    receipt.consecutive >= REPEAT_THRESHOLD

  @JvmStatic
  fun maxAgeMs(receipt: ManualTerminalReceipt): Long =
    if (repeated(receipt)) REPEAT_MAX_AGE_MS else MAX_AGE_MS

  @JvmStatic
  fun isFresh(receipt: ManualTerminalReceipt, nowMs: Long): Boolean {
    val limit = maxAgeMs(receipt)
    val age = ageMs(receipt, nowMs)
    // A negative age fails the check, so a receipt stamped later than nowMs is never fresh.
    // Example: raisedAtMs 1000 and nowMs 91000 give age 90000, still fresh at the 90000 limit.
    return age in 0..limit
  }

  @JvmStatic
  fun title(receipt: ManualTerminalReceipt): String =
    if (repeated(receipt)) "Сервер не отвечает. Включить автовыбор?"
    else "Сервер не отвечает"

  @JvmStatic
  fun text(receipt: ManualTerminalReceipt, name: String): String =
    if (repeated(receipt))
      "«$name» не подключился ${receipt.consecutive} ${timesRu(receipt.consecutive)} " +
        "подряд, а интернет на телефоне работает. Автовыбор сам найдёт рабочий сервер."
    else
      "«$name» не подключается, а интернет на телефоне проверен и работает — " +
        "возможно, сервер заблокирован. Включи автовыбор, чтобы приложение нашло рабочий."

  @JvmStatic
  fun timesRu(n: Int): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
      // Russian plural form. For example, 1 and 21 give "раз", 3 and 24 give "раза", and 11, 12,
      // 13 and 5 give "раз".
      mod10 == 1 && mod100 != 11 -> "раз"
      mod10 in 2..4 && (mod100 !in 12..14) -> "раза"
      else -> "раз"
    }
  }

  /** Последняя проверка перед показом окна. */
  @JvmStatic
  fun canShow(receipt: ManualTerminalReceipt?, selectedUid: String, manualMode: Boolean,
      userWantsOn: Boolean, nowMs: Long /* один снимок-источник времени */): Boolean {
    // canShow does not call eligible(); the two checks are separate.
    if (receipt == null || !manualMode || !userWantsOn) return false
    // A receipt raised for a server other than the one now selected is never shown.
    if (receipt.serverUid != selectedUid) return false
    return isFresh(receipt, nowMs)
  }

  @JvmStatic
  fun marker(receipt: ManualTerminalReceipt, nowMs: Long, reason: String): String =
    "MANUAL_TERMINAL_ALERT uid=${receipt.serverUid} episode=${receipt.intentEpisode} " +
      "ageMs=${ageMs(receipt, nowMs)} reason=$reason consecutive=${receipt.consecutive}"

  @JvmStatic
  fun clearMarker(receipt: ManualTerminalReceipt?, episode: Long, reason: String): String =
    "MANUAL_TERMINAL_ALERT_CLEAR uid=${receipt?.serverUid ?: "none"} " +
      "episode=${receipt?.intentEpisode ?: -1L} intent_episode=$episode reason=$reason"

  // Префиксы маркеров показа/снятия окна в логе.
  const val MARKER: String = "MANUAL_TERMINAL_ALERT"
  const val CLEAR_MARKER: String = "MANUAL_TERMINAL_ALERT_CLEAR"
}
