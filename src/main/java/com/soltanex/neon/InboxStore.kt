package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.soltanex.PrefsManager
import com.soltanex.VpnLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Источник правды по сообщениям + ОЧЕРЕДЬ ACK.
 *
 *  • Список отображается сразу из кэша (показ без сети).
 *  • poll() идёт за свежим списком.
 *  • ack() кладёт действие в очередь и ПЫТАЕТСЯ отправить. Если сеть не пустила —
 *    ack остаётся в очереди и улетает при следующем poll(), когда сеть появится.
 *
 * Слияние списка с очередью: при poll добавляем актуальные локальные ack'и поверх
 * серверного ответа, чтобы экран не «откатил» то, что ещё не ушло на сервер.
 */
object InboxStore {
    private val scope = CoroutineScope(Dispatchers.IO)

    var messages by mutableStateOf<List<AppMessage>>(emptyList())
        private set

    // Очередь срочных окон, по убыванию приоритета, затем id.
    var popupQueue by mutableStateOf<List<AppMessage>>(emptyList())
        private set

    var sheetOpen by mutableStateOf(false)

    val unread: Int
        get() = messages.count { it.state == "new" }

    // ── Публичный API ──

    fun loadCache() {
        val raw = PrefsManager.inboxJson
        if (raw.isBlank()) return
        AppMessage.parseList(raw)?.let {
            // Same order as poll(): priority descending, then id descending.
            messages = it.sortedWith(
            compareByDescending<AppMessage> { m -> m.priority }.thenByDescending { it.id },
        )
            // НЕ зовём rebuildPopupQueue() — диалог не поднимаем. messages заполнен
            // (значок видит), popupQueue остаётся пустым.
        }
    }

    suspend fun poll(ctx: Context) {
        val hwid = NeonNet.hwid(ctx)
        // сначала досылаем отложенные ack, потом тянем свежий список
        flushAckQueue(hwid)
        val raw = NeonNet.fetchMessages(hwid) ?: return
        val server = AppMessage.parseList(raw) ?: return
        val merged = mergeWithPendingAcks(server)
            .sortedWith(compareByDescending<AppMessage> { it.priority }.thenByDescending { it.id })
        messages = merged
        // персистим список (без ack — он уже влит)
        PrefsManager.inboxJson = serialize(merged.take(100))
        rebuildPopupQueue()
    }

    /** Действие пользователя: popup/dismiss/snooze. Оптимистично + в очередь ACK. */
    fun ack(ctx: Context, id: Int, action: String) {
        applyLocal(id, action)        // UI реагирует сразу, не ждёт сервера
        enqueueAck(id, action)        // страховка: уйдёт при ближайшем flush
        // hwid is read on the caller's thread, so the coroutine never touches ctx.
        val hwid = NeonNet.hwid(ctx) // берём до запуска корутины
        scope.launch { flushAckQueue(hwid) }
    }

    /** Закрыли попап без действия → просто убрать из очереди показа (не ack). */
    fun markPopupShown(id: Int) {
        // The set lives only in memory, so after a process restart an already-shown popup can be
        // queued again by poll().
        shownThisSession.add(id)
        popupQueue = popupQueue.filterNot { it.id == id }
    }

    // ── Внутреннее ──

    // Popup-сообщения, уже показанные в этой сессии, повторно в очередь не попадают.
    private val shownThisSession = mutableSetOf<Int>()

    /**
     * В очередь показа попадают ТОЛЬКО срочные in-app окна: show_popup + display=popup.
     */
    private fun rebuildPopupQueue() {
        popupQueue = messages
            .filter { it.showPopup && it.display == "popup" && it.id !in shownThisSession }
            .sortedWith(compareByDescending<AppMessage> { it.priority }.thenByDescending { it.id })
    }

    private fun applyLocal(id: Int, action: String) {
        messages = messages.map {
            // An action only moves a message's state forward by rank. A lower-ranked action never
            // rolls the state back.
            if (it.id == id && AppMessage.rank(action) >= AppMessage.rank(it.state)) it.copy(state = action) else it
        }
        popupQueue = popupQueue.filterNot { it.id == id }
    }

    // Список с сервера может ещё не знать наших локальных ack'ов — не даём откатиться.
    private fun mergeWithPendingAcks(server: List<AppMessage>): List<AppMessage> {
        val pending = ackQueueMap()
        if (pending.isEmpty()) return server
        return server.map { m ->
            val localAction = pending[m.id]
            // The comparison is strict, so on equal rank the server copy wins and keeps its own
            // fields, such as snoozeUntil.
            if (localAction != null && AppMessage.rank(localAction) > AppMessage.rank(m.state)) {
                m.copy(state = localAction)
            } else m
        }
    }

    // ── Сериализация списка (для кэша) ──
    private fun serialize(list: List<AppMessage>): String {
        val arr = JSONArray()
        list.forEach { m ->
            arr.put(JSONObject().apply {
                put("id", m.id); put("title", m.title); put("body", m.body)
                put("url", m.url ?: JSONObject.NULL)
                put("url_label", m.urlLabel ?: JSONObject.NULL)
                put("severity", m.severity); put("display", m.display)
                put("buttons", m.buttons); put("snooze_days", m.snoozeDays)
                put("priority", m.priority); put("state", m.state)
                put("snooze_until", m.snoozeUntil ?: JSONObject.NULL)
                put("show_popup", m.showPopup); put("created_at", m.createdAt)
            })
        }
        return JSONObject().put("messages", arr).toString()
    }

    // ── Очередь ACK: { id → action } с «max»-семантикой (как state) ──
    private fun ackQueueMap(): Map<Int, String> {
        val raw = PrefsManager.inboxAckQueue
        if (raw.isBlank()) return emptyMap()
        return try {
            val arr = JSONArray(raw); val m = HashMap<Int, String>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val id = o.optInt("id", -1); val a = o.optString("action", "")
                if (id < 0 || a.isEmpty()) continue
                // Duplicate ids collapse to their highest-ranked action. Entries with no id or an
                // empty action are skipped. Unparseable JSON yields an empty queue, and the next
                // save then overwrites it.
                if (AppMessage.rank(a) >= AppMessage.rank(m[id] ?: "new")) m[id] = a
            }
            m
        } catch (_: Exception) { emptyMap() }
    }

    private fun saveQueue(map: Map<Int, String>) {
        val arr = JSONArray()
        map.forEach { (id, a) -> arr.put(JSONObject().put("id", id).put("action", a)) }
        PrefsManager.inboxAckQueue = arr.toString()
    }

    private fun enqueueAck(id: Int, action: String) {
        val map = HashMap(ackQueueMap())
        // Re-enqueuing the same id keeps the higher-ranked action. For example, a lower-ranked
        // action after a higher one changes nothing.
        if (AppMessage.rank(action) >= AppMessage.rank(map[id] ?: "new")) map[id] = action
        saveQueue(map)
    }

    /** Отправить очередь. Снимает успешные; при неудаче — оставляет для следующего poll. */
    internal fun flushAckQueue(hwid: String) {
        val map = ackQueueMap()
        if (map.isEmpty()) return
        val remaining = HashMap(map)
        map.forEach { (id, action) ->
            val code = NeonNet.ackMessage(hwid, id, action)
            // 2xx — доставлен; 400 и 404 — сервер отклонил окончательно, повторять
            // бессмысленно. В обоих случаях снимаем с очереди.
            if (code in 200..299 || code == 400 || code == 404) {
                remaining.remove(id)
                VpnLogger.i("inbox ack id=$id $action -> $code (снят с очереди)")
            } else {
                // сеть/сервер временно не пустил — оставляем, довезём позже
                VpnLogger.i("inbox ack id=$id $action -> $code (оставлен в очереди)")
            }
        }
        // Снимаем только доставленное: ack, поставленные в очередь, пока шла отправка, остаются.
        saveQueue(ackQueueMap().filter { (id, action) -> id in remaining || map[id] != action })
    }
}
