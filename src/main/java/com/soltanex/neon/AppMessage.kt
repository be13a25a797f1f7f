package com.soltanex.neon

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Сообщение клиенту с сервера. Разбирается из JSON вида {"messages":[...]}.
 */
data class AppMessage(
    val id: Int,
    val title: String,
    val body: String,
    val url: String?,
    val urlLabel: String?,
    val severity: String,            // "info" | "warning" | "critical"
    val display: String,            // "popup" | "silent"
    val buttons: String,            // "ok" | "ok_snooze" | "ok_dismiss"
    val snoozeDays: Int,
    val priority: Int,
    val state: String,              // "new" | "read" | "snoozed" | "dismissed"
    val snoozeUntil: String?,
    val showPopup: Boolean,
    val createdAt: String,          // ISO-8601
) {
    /** URL, если он начинается с http:// или https://, иначе null. */
    val safeUrl: String?
        get() {
            val u = url?.trim().orEmpty()
            return if (u.startsWith("http://") || u.startsWith("https://")) u else null
        }

    /** Человекочитаемая дата создания; пустая строка, если дату не удалось разобрать. */
    val dateLabel: String
        get() = try { DATE_FMT.format(Instant.parse(createdAt)) } catch (_: Exception) { "" }

    companion object {
        /**
         * The zone is read once, when the companion initializes, so a later change to the device
         * zone does not affect dateLabel.
         */
        private val DATE_FMT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale("ru")).withZone(ZoneId.systemDefault())

        /** Приоритет состояния: выше = серьёзнее. */
        fun rank(state: String): Int = when (state) {
            "read" -> 1
            "snoozed" -> 2
            "dismissed" -> 3
            else -> 0
        }

        /**
         * Парсит один объект сообщения в AppMessage. Сообщение без id (id < 0) или
         * с пустым title отбрасывается (null). Неизвестные severity/display/buttons
         * заменяются значениями по умолчанию.
         */
        fun fromJson(o: JSONObject): AppMessage? {
            // optInt falls back to -1 when id is missing or not a number, so id 0 is still
            // accepted.
            val id = o.optInt("id", -1)
            val title = o.optString("title", "")
            if (id < 0) return null
            if (title.isEmpty()) return null
            // A missing display means "popup", but an unrecognized one becomes "silent". state is
            // not validated; any non-empty value is kept, and rank maps unknown states to 0.
            return AppMessage(
                id, title, o.optString("body", ""),
                optNullableString(o, "url"),
                optNullableString(o, "url_label"),
                o.optString("severity", "info").let { if (it in setOf("info", "warning", "critical")) it else "info" },
                o.optString("display", "popup").let { if (it == "popup" || it == "silent") it else "silent" },
                o.optString("buttons", "ok").let { if (it in setOf("ok", "ok_snooze", "ok_dismiss")) it else "ok" },
                o.optInt("snooze_days", 7),
                o.optInt("priority", 0),
                o.optString("state", "new").ifEmpty { "new" },
                optNullableString(o, "snooze_until"),   // null or absent ⇒ null
                o.optBoolean("show_popup", false),
                o.optString("created_at", ""),
            )
        }

        /**
         * JSON-null, отсутствующий ключ или пустая строка → null.
         */
        private fun optNullableString(o: JSONObject, k: String): String? =
            if (o.isNull(k)) null else o.optString(k, "").ifEmpty { null }

        /**
         * Парсит JSON {"messages":[...]} в список; null при невалидном JSON или если
         * элемент массива не является объектом. Сообщения, отброшенные fromJson, пропускаются.
         */
        fun parseList(raw: String): List<AppMessage>? = try {
            // A missing "messages" key gives an empty list, but a non-object element makes
            // getJSONObject throw, so the whole result becomes null.
            val arr = JSONObject(raw).optJSONArray("messages") ?: JSONArray()
            (0 until arr.length()).mapNotNull { fromJson(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            // null means the input could not be parsed, as opposed to an empty list.
            null
        }
    }
}
