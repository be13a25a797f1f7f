/*
 * Builds the server list shown in the UI from two JSON strings in PrefsManager, and keeps the
 * user's manual or automatic choice there too. list() reparses both strings on every call and
 * keeps servers whose apps array is absent or contains "vpnr". It emits them in a fixed order:
 * Hysteria2, VPN Reality, VPN XHTTP, submarines, mobile Reality, mobile XHTTP, then bunker. select
 * and enableAuto notify NeonManualTerminal before writing prefs. selectionNeedsChoice and nameFor
 * rebuild the list to look up a uid, and ping measures TCP connect time on the IO dispatcher.
 */
package com.soltanex.neon

import com.soltanex.MyVpnService
import com.soltanex.PrefsManager
import com.soltanex.TenantManager
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Читает PrefsManager.allServersJson и submarineServersJson → строит список серверов для UI.
 */
object ServerRepository {

    data class Item(
        val uid: String,
        val name: String,
        /** Группа для UI: "Hysteria" / "VPN Reality" / "VPN XHTTP" / "Подводная лодка" / "Мобильные · Reality" / "Мобильные · XHTTP" / "Бункер". */
        val group: String,
        val transport: String, // reality / xhttp / submarine / bunker / hysteria2
        val type: String,      // vpn / x5 / special
        val host: String = "",
        val port: Int = 443
    )

    /**
     * Reads and writes go straight to PrefsManager, so changes made by select and enableAuto are
     * seen at once.
     */
    var autoSelect: Boolean
        get() = PrefsManager.autoSelectServer
        set(v) { PrefsManager.autoSelectServer = v }
    val selectedUid: String get() = PrefsManager.selectedServerUid

    fun select(uid: String) {
        // A failure in the terminal notification is swallowed, so it cannot stop the selection
        // from being saved.
        try { NeonManualTerminal.onSelectedServerChanged(uid) } catch (_: Throwable) {}
        PrefsManager.selectedServerUid = uid
        // Picking a server by hand turns auto-select off; enableAuto reverses both fields.
        PrefsManager.autoSelectServer = false
    }

    fun enableAuto() {
        try { NeonManualTerminal.clear("enable_auto") } catch (_: Throwable) {}
        PrefsManager.autoSelectServer = true
        PrefsManager.selectedServerUid = ""
    }

    /** Имя сервера которому принадлежит активный тоннель ("" если не подключены). */
    fun activeName(): String = if (MyVpnService.isRunning()) PrefsManager.activeServerName else ""

    /** Нужно ли вообще напоминать юзеру что его выбор мог устареть. */
    fun selectionNeedsChoice(): Boolean {
        if (autoSelect) return false
        val uid = selectedUid
        // Manual mode with no saved uid means nothing is selected, so the user must choose.
        if (uid.isBlank()) return true
        val servers = list()
        // An empty list, as when the JSON is blank or unparsable, gives nothing to check against,
        // so no reminder is shown.
        if (servers.isEmpty()) return false
        // True when the saved uid is no longer offered, for example after a server is removed from
        // the JSON.
        return servers.none { it.uid == uid }
    }

    fun list(): List<Item> {
        val out = mutableListOf<Item>()
        val srvs = parseAll()
        // A server without an "apps" array is shown; one with the array must list "vpnr".
        fun ok(apps: List<String>?) = apps == null || apps.contains("vpnr")

        // Hysteria2 — первым
        srvs.filter { it.transport == "hysteria2" && it.type == "vpn" && ok(it.apps) }
            .forEach { out.add(Item(it.uid, "⚡ " + it.name, "Hysteria", "hysteria2", "vpn", it.host, it.port)) }
        // VPN Reality
        srvs.filter { it.transport == "reality" && it.type == "vpn" && ok(it.apps) }
            .forEach { out.add(Item(it.uid, it.name, "VPN Reality", "reality", "vpn", it.host, it.port)) }
        // VPN XHTTP
        srvs.filter { it.transport == "xhttp" && it.type == "vpn" && ok(it.apps) }
            .forEach { out.add(Item(it.uid, it.name, "VPN XHTTP", "xhttp", "vpn", it.host, it.port)) }
        // Подводная лодка
        out.addAll(parseSubmarines())
        // Мобильные (x5)
        srvs.filter { it.transport == "reality" && it.type == "x5" && ok(it.apps) }
            .forEach { out.add(Item(it.uid, it.name, "Мобильные · Reality", "reality", "x5", it.host, it.port)) }
        // Entries whose transport and type match none of these filters, such as hysteria2 with
        // type x5, are dropped.
        srvs.filter { it.transport == "xhttp" && it.type == "x5" && ok(it.apps) }
            .forEach { out.add(Item(it.uid, it.name, "Мобильные · XHTTP", "xhttp", "x5", it.host, it.port)) }
        // Бункер — только если тариф разрешает
        if (TenantManager.currentCached.allowsLegacyBunker)
            // Host stays "" and port 443, so ping returns null for this entry.
            out.add(Item("bunker", "🛡 Бункерный режим", "Бункер", "bunker", "special"))
        return out
    }

    /**
     * Rebuilds the whole list on each call, and the first match in group order wins on duplicate
     * uids.
     */
    fun nameFor(uid: String): String? = list().firstOrNull { it.uid == uid }?.name

    /** TCP-пинг до сервера (мс) или null если недоступен. */
    suspend fun ping(host: String, port: Int): Int? = withContext(Dispatchers.IO) {
        // An empty host skips the connect and reports the server as unreachable.
        if (host.isEmpty()) null else try {
            val t = System.currentTimeMillis()
            // InetSocketAddress resolves the name here, so the measured time includes DNS lookup.
            // Timeouts after 2500 ms, lookup failures and refusals all become null.
            Socket().use { it.connect(InetSocketAddress(host, port), 2500) }
            (System.currentTimeMillis() - t).toInt()
        } catch (_: Throwable) { null }
    }

    // ── private ──────────────────────────────────────────────────────────────

    private data class ParsedServer(
        val uid: String, val name: String, val transport: String,
        val type: String, val apps: List<String>?, val host: String = "", val port: Int = 443
    )

    /**
     * Malformed or empty JSON yields an empty list rather than an exception, and non-object
     * entries are skipped.
     */
    private fun parseAll(): List<ParsedServer> = try {
        val arr = JSONArray(PrefsManager.allServersJson)
        val res = mutableListOf<ParsedServer>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val apps = o.optJSONArray("apps")?.let { a -> (0 until a.length()).map { a.getString(it) } }
            // uid falls back to host, and "TYPE" wins over "type": {"host":"a.b","TYPE":"x5"}
            // gives uid "a.b" and type "x5".
            res.add(ParsedServer(
                uid = o.optString("uid", o.optString("host", "")),
                name = o.optString("name", "Сервер"),
                transport = o.optString("transport", "reality"),
                type = o.optString("TYPE", o.optString("type", "vpn")),
                apps = apps,
                host = o.optString("host", ""),
                port = o.optInt("port", 443)
            ))
        }
        res
    } catch (_: Throwable) { emptyList() }

    /**
     * A getter, so each access builds a fresh list.
     */
    private val defaultSubmarines: List<Item> get() = listOf(
        Item("submarine", "🚤 Подводная лодка", "Подводная лодка", "submarine", "special"),
        Item("submarine-h3", "🚤 Подводная лодка 3.0", "Подводная лодка", "submarine", "special")
    )

    private fun parseSubmarines(): List<Item> = try {
        val raw = PrefsManager.submarineServersJson
        // Empty prefs, a parse error or an array with no objects all fall back to the two built-in
        // entries.
        if (raw.isEmpty()) defaultSubmarines else {
            val arr = JSONArray(raw)
            val res = mutableListOf<Item>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name", "Подлодка")
                // forced_ip, если задан, используется как host вместо домена
                val forcedIp = o.optString("forced_ip", "").trim()
                val domain = o.optString("domain", "").trim()
                // A missing uid becomes "submarine-" plus the array index, for example
                // "submarine-0". The 🚤 prefix is added only when the name lacks it.
                res.add(Item(
                    o.optString("uid", "submarine-$i"),
                    if (name.startsWith("🚤")) name else "🚤 $name",
                    "Подводная лодка", "submarine", "special",
                    host = forcedIp.ifEmpty { domain }, port = 443
                ))
            }
            if (res.isEmpty()) defaultSubmarines else res
        }
    } catch (_: Throwable) { defaultSubmarines }
}
