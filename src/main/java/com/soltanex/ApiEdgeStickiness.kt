package com.soltanex

import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Session-state для per-network stickiness edge'ей.
 *
 * Держит:
 *  - [winnerIp] / [networkKey] — пара «доказанный edge + на каком
 *    сетевом ключе»;
 *  - [backoffUntil] — backoff per endpoint, сохраняемый через
 *    [export] / [restoreOnce];
 *  - [probes] — per-endpoint probe lease с latch для ожидающих.
 *
 * Внутри время монотонное; на границе JSON оно переводится через
 * пару «nowMs, nowWallMs».
 */
class ApiEdgeStickiness {

    sealed interface Entry {
        object Go : Entry             // можно идти на этот IP
        object Skip : Entry           // на сети уже доказан другой edge
        object Stop : Entry           // endpoint на backoff
        class Wait(val done: CountDownLatch) : Entry  // чужой зонд ещё в полёте
    }

    private class Probe(val owner: Any, val startedMs: Long) {
        val done = CountDownLatch(1)
    }

    private class Rest(val untilMs: Long, val windowMs: Long)

    private var networkKey: String? = null
    private var winnerIp: String? = null
    // Insertion-ordered map — при превышении MAX_BACKOFF_KEYS
    // вытесняется самая старая запись.
    private val backoffUntil = LinkedHashMap<String, Rest>()
    private val probes = HashMap<String, Probe>()
    // Последняя отмеченная причина Skip — повтор той же причины не отмечается.
    private var skipNoted: String? = null
    private var restored = false

    companion object {
        const val MAX_BACKOFF_KEYS = 16
        private const val MAX_KEY_CHARS = 64

        const val PROBE_LEASE_MS = 180_000L

        @JvmField
        val shared = ApiEdgeStickiness()
    }

    // Коалесинг per endpoint: остаётся запись с более поздним untilMs.
    @Synchronized
    fun backOff(key: String, untilMs: Long, windowMs: Long = ApiEdgeConfig.MAX_BACKOFF_MS) {
        // Removing first and re-inserting moves the key to the end of insertion order, so eviction
        // drops the key least recently backed off.
        val prev = backoffUntil.remove(key)
        // A shorter backoff never cuts an existing longer one. On a tie or an earlier untilMs, the
        // old window is kept too.
        backoffUntil[key] = if (prev != null && prev.untilMs >= untilMs) prev
        else Rest(untilMs, windowMs)
        // With 16 keys stored, backing off a 17th key evicts the oldest one.
        while (backoffUntil.size > MAX_BACKOFF_KEYS) {
            backoffUntil.remove(backoffUntil.keys.first())
        }
    }

    @Synchronized
    fun inBackoff(key: String, nowMs: Long, onEnd: () -> Unit = {}): Boolean {
        val r = backoffUntil[key] ?: return false
        // At exactly untilMs the backoff counts as ended.
        if (nowMs < r.untilMs) return true
        backoffUntil.remove(key)
        // Runs only when a stored entry is found expired here, and then the entry is dropped, so
        // it fires once per backoff.
        onEnd()
        return false
    }

    /**
     * JSON действующих backoff'ов: ключ → [untilMs в wall-clock, windowMs].
     */
    @Synchronized
    fun export(nowMs: Long, nowWallMs: Long): String {
        val o = JSONObject()
        for ((k, r) in backoffUntil) {
            if (r.untilMs <= nowMs) continue
            // Converts monotonic time to wall-clock. For example, untilMs 5000, nowMs 2000 and
            // nowWallMs 1_000_000 give 1_003_000.
            o.put(k, JSONArray().put(r.untilMs - nowMs + nowWallMs).put(r.windowMs))
        }
        return o.toString()
    }

    @Synchronized
    fun restoreOnce(nowMs: Long, nowWallMs: Long, read: () -> String?) {
        if (restored) return
        val raw = read() ?: return
        // A null read leaves restore retryable. Malformed JSON still counts as restored.
        restored = true
        val o = try { JSONObject(raw.ifEmpty { "{}" }) } catch (e: Exception) { return }
        // The cap applies before validation, so invalid keys still use up slots.
        for (k in o.keys().asSequence().take(MAX_BACKOFF_KEYS)) {
            val a = o.opt(k) as? JSONArray ?: continue
            val u = a.opt(0) as? Number ?: continue
            val w = a.opt(1) as? Number ?: continue
            val uw = u.toLong(); val ww = w.toLong()
            // The window must be between 1 ms and one hour.
            if (k.length > MAX_KEY_CHARS || ww !in 1..ApiEdgeConfig.MAX_BACKOFF_MS) continue
            // Остаток не длиннее сохранённого окна, даже если часы ушли назад.
            val len = minOf(uw - nowWallMs, ww)
            // Запись уже истекла — пропускаем.
            if (len <= 0L) continue
            // backOff re-enters the same monitor, which the reentrant lock allows.
            backOff(k, nowMs + len, ww)
        }
    }

    @Synchronized
    fun winnerOn(key: String, onReset: () -> Unit = {}): String? {
        // A key change drops the winner, and onReset fires only if there was one.
        if (key != networkKey) {
            if (winnerIp != null) onReset()
            networkKey = key
            winnerIp = null
        }
        return winnerIp
    }

    @Synchronized
    fun win(key: String, ip: String): Boolean {
        // Returns false only when both key and ip are unchanged.
        val changed = !(key == networkKey && winnerIp == ip)
        networkKey = key
        winnerIp = ip
        return changed
    }

    /** Сбрасывает winner, только если это он и на том же ключе. */
    @Synchronized
    fun lose(key: String, ip: String): Boolean {
        if (key != networkKey || winnerIp != ip) return false
        winnerIp = null
        return true
    }

    /**
     * Атомарное решение о входе на edge:
     * - endpoint на backoff → Stop;
     * - на этом ключе есть winner → Go для него, иначе Skip;
     * - чужой probe lease не старше [PROBE_LEASE_MS] → Wait(latch);
     * - иначе lease забирается (просроченный чужой отпускается) → Go.
     */
    @Synchronized
    fun tryEnterEdge(key: String, ip: String, owner: Any, nowMs: Long): Entry {
        val rest = backoffUntil[key]
        if (rest != null && nowMs < rest.untilMs) return Entry.Stop
        // A winner from another network key is ignored.
        val edge = if (key == networkKey) winnerIp else null
        if (edge != null) return if (edge == ip) Entry.Go else Entry.Skip
        val prev = probes[key]
        // An owner's own lease never makes it wait. Owners are compared by identity.
        if (prev != null && prev.owner !== owner &&
            nowMs - prev.startedMs <= PROBE_LEASE_MS) {
            return Entry.Wait(prev.done)
        }
        // Просроченный чужой lease: будим его ожидающих.
        if (prev != null && prev.owner !== owner) prev.done.countDown()
        // When the same owner re-enters, the original startedMs stays, so retrying does not extend
        // its lease.
        if (prev == null || prev.owner !== owner)
            probes[key] = Probe(owner, nowMs)
        return Entry.Go
    }

    /** Снимает lease своего owner'а и будит ожидающих. */
    @Synchronized
    fun endProbe(key: String, owner: Any) {
        val p = probes[key] ?: return
        // Only the owning object can release the lease.
        if (p.owner !== owner) return
        probes.remove(key)
        p.done.countDown()
    }

    /** true, если причина отличается от последней отмеченной. */
    @Synchronized
    fun noteSkip(reason: String): Boolean {
        if (skipNoted == reason) return false
        skipNoted = reason
        return true
    }

    @Synchronized
    fun noteNoSkip() {
        skipNoted = null
    }
}
