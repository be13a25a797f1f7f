package com.soltanex.neon

import android.content.Context
import com.soltanex.ConfigParseResult
import com.soltanex.ConfigRepositoryProvider
import com.soltanex.ConfigSnapshotParser
import com.soltanex.DeviceIdentity
import com.soltanex.PrefsManager
import com.soltanex.TenantApi
import com.soltanex.TenantManager
import com.soltanex.TenantPayment
import com.soltanex.TenantSubscription
import com.soltanex.TenantTariff
import com.soltanex.VpnLogger
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиентские вызовы API панели. Каждый метод сам формирует path + body и
 * распаковывает ответ через [JSONObject]; транспорт целиком в [TenantApi].
 */
object NeonNet {

    /** Контекст приложения; задаётся через [initCtx]. */
    @Volatile private var ctxRef: Context? = null
    /**
     * Only the first call takes effect. Keeping the application context avoids holding on to an
     * Activity that passed itself in.
     */
    fun initCtx(ctx: Context) { if (ctxRef == null) ctxRef = ctx.applicationContext }

    /** Идентификатор устройства для API. */
    fun hwid(ctx: Context): String = DeviceIdentity.hwid(ctx)

    /** Тело непустое и не похоже на HTML-страницу. */
    private fun isJson(s: String?): Boolean =
        s != null && s.isNotBlank() &&
        !s.contains("<!DOCTYPE") && !s.contains("<html")

    /** GET через [TenantApi]; тело ответа, если это 200 и JSON, иначе null. */
    private fun get(path: String, hwid: String = ""): String? {
        // Until initCtx has run, every request helper returns null, so all API calls fail the same
        // way a network error does.
        val ctx = ctxRef ?: return null
        // The predicate sets which response counts as usable. A 200 with an HTML page, such as a
        // captive portal or proxy error page, is rejected here.
        val resp = TenantApi.client(ctx).get(path, hwidOr(hwid)) {
            it.code == 200 && isJson(it.bodyText())
        }
        return resp?.bodyText()
    }

    /** POST JSON через [TenantApi]; парсит ответ, либо null при сбое/не-JSON. */
    private fun post(path: String, body: JSONObject): JSONObject? {
        val ctx = ctxRef ?: return null
        val client = TenantApi.client(ctx)
        val resp = client.post(
            path, hwidOr(body.optString("device", "")),
            body.toString().toByteArray(Charsets.UTF_8), "application/json"
        ) { it.code in 200..299 && isJson(it.bodyText()) }
        // A 2xx body that passed isJson can still fail to parse. That case also yields null
        // instead of throwing.
        return resp?.bodyText()?.runCatching { JSONObject(this) }?.getOrNull()
    }

    /**
     * Переданный hwid, если он не пустой; иначе hwid этого устройства,
     * а без контекста -- пустая строка.
     */
    private fun hwidOr(explicit: String): String =
        explicit.ifBlank { ctxRef?.let { DeviceIdentity.hwid(it) } ?: "" }

    data class ReferralStats(
        val linked: Boolean,
        val link: String,
        val total: Int,
        val success: Int,
        val bonusGb: Int,
        val bonusDays: Int
    )

    fun referralStats(hwid: String): ReferralStats? {
        val body = get("/api/apk/referral-stats?device=$hwid") ?: return null
        return try {
            val j = JSONObject(body)
            ReferralStats(
                linked = j.optBoolean("linked", false),
                link = j.optString("referral_link", ""),
                total = j.optInt("referrals_total", 0),
                success = j.optInt("referrals_success", 0),
                bonusGb = j.optInt("bonus_gb", 0),
                bonusDays = j.optInt("bonus_days", 0)
            )
        } catch (_: Exception) { null }
    }

    /** Персональные инвайт-ссылки клиента. */
    data class Invite(
        val status: String,
        val refCode: String,
        val pageUrl: String,
        val installUrl: String,
        val apkUrl: String
    )

    /**
     * --- Инвайты клиента ---
     *
     * Возвращает ссылки на инвайт-страницу, install-форму и apk.
     *
     * `status` у возвращённых [Invite]:
     *  - `unlinked`         -- лицензия не привязана;
     *  - `error`            -- в ответе панели есть поле `error`;
     *  - иначе поле `status` ответа, по умолчанию `ready`.
     */
    fun invite(hwid: String): Invite? {
        val body = get("/api/apk/invite?device=$hwid") ?: return null
        return try {
            val j = JSONObject(body)
            val status = when {
                // linked defaults to true, so a response without the field is not treated as
                // unlinked. An unlinked result wins over an error field.
                !j.optBoolean("linked", true) -> "unlinked"
                j.has("error") -> "error"
                else -> j.optString("status", "ready")
            }
            Invite(
                status = status,
                refCode = j.optString("ref_code", ""),
                pageUrl = j.optString("page_url", ""),
                installUrl = j.optString("install_url", ""),
                apkUrl = j.optString("apk_url", "")
            )
        } catch (_: Exception) { null }
    }

    /**
     * --- Тарифы и оплата ---
     *
     * Список тарифов панели.
     */
    fun tariffs(): List<TenantTariff> = TenantPayment.parseTariffs(get("/api/apk/tariffs"))

    /**
     * Возвращает URL чекаута для тарифа [tariffId].
     * `null`, если контекст ещё не задан.
     */
    fun createPayment(hwid: String, tariffId: String): String? {
        val ctx = ctxRef ?: return null
        // The tenant is passed only when it is pinned. Otherwise checkoutUrl receives null.
        val tenant = if (TenantManager.isPinned(ctx)) TenantManager.current(ctx) else null
        return TenantPayment.checkoutUrl(tenant, tariffId, hwid)
    }

    /**
     * --- Управление устройствами ---
     *
     * Список устройств, привязанных к лицензии клиента.
     */
    data class Device(
        val id: Int,
        val name: String,
        val isCurrent: Boolean,
        val usedGb: Float,
        val limitGb: Float,
        val blocked: Boolean
    )

    fun myDevices(hwid: String): List<Device>? {
        val body = get("/api/apk/my-devices?device=$hwid") ?: return null
        return try {
            // A missing devices array gives an empty list. One element that is not an object makes
            // getJSONObject throw, and then the whole result is null.
            val arr = JSONObject(body).optJSONArray("devices") ?: JSONArray()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Device(
                    id = o.optInt("device_id", 0),
                    name = o.optString("name", "").ifEmpty { "Без имени" },
                    isCurrent = o.optBoolean("is_current", false),
                    usedGb = o.optDouble("used_gb", 0.0).toFloat(),
                    limitGb = o.optDouble("limit_gb", 0.0).toFloat(),
                    blocked = o.optBoolean("blocked", false)
                )
            }
        } catch (_: Exception) { null }
    }

    fun renameDevice(hwid: String, id: Int, name: String): Boolean {
        val body = JSONObject().apply {
            put("device", hwid)
            put("device_id", id)
            put("name", name)
        }
        // Success here means any 2xx JSON reply. The reply's fields are not inspected.
        return post("/api/apk/device/rename", body) != null
    }

    fun setDeviceBlocked(hwid: String, id: Int, blocked: Boolean): Boolean {
        val body = JSONObject().apply {
            put("device", hwid)
            put("device_id", id)
            put("blocked", blocked)
        }
        return post("/api/apk/device/block", body) != null
    }

    data class Marquee(
        val text: String,
        val fontSize: Float,
        val textColor: String,
        val bgColor: String
    )

    data class AppConfig(
        val marquee: Marquee?
    )

    /** Бегущая строка из ответа конфига; null, если её нет или текст пуст. */
    private fun parseMarquee(body: String): Marquee? {
        val mq = try {
            JSONObject(body).optJSONObject("marquee")
        } catch (_: Exception) { null } ?: return null
        /**
         * org.json's optString turns a JSON null into the text "null". Checking isNull first keeps
         * that text out of the banner.
         */
        val text = if (mq.isNull("text")) "" else mq.optString("text")
        if (text.isEmpty()) return null
        return Marquee(
            text = text,
            fontSize = mq.optInt("font_size", 14).toFloat(),
            textColor = mq.optString("text_color", "#FFFFFF"),
            bgColor = mq.optString("bg_color", "#333333")
        )
    }

    fun appConfig(hwid: String): AppConfig? {
        // The timestamp makes every URL unique, so no intermediate cache can serve an old config.
        val body = get("/api/apk/config?_=${System.currentTimeMillis()}", hwid) ?: return null
        return AppConfig(marquee = parseMarquee(body))
    }

    data class TgProxy(
        val exists: Boolean,
        val availableMb: Float,
        val tgLink: String,
        val shareUrl: String,
        val usedMb: Float,
        val limitMb: Float,
        val remainingMb: Float
    )

    private fun parseTgProxy(j: JSONObject): TgProxy = TgProxy(
        exists = j.optBoolean("exists", false),
        availableMb = j.optDouble("available_mb", 0.0).toFloat(),
        tgLink = j.optString("tg_link", ""),
        shareUrl = j.optString("share_url", ""),
        usedMb = j.optDouble("used_mb", 0.0).toFloat(),
        limitMb = j.optDouble("limit_mb", 0.0).toFloat(),
        remainingMb = j.optDouble("remaining_mb", 0.0).toFloat()
    )

    fun tgProxyStatus(hwid: String): TgProxy? {
        val body = JSONObject().apply { put("device", hwid) }
        return post("/api/apk/tg-proxy/status", body)?.let { parseTgProxy(it) }
    }

    fun tgProxyCreate(hwid: String, limitGb: Int): TgProxy? {
        val body = JSONObject().apply {
            put("device", hwid)
            put("limit_gb", limitGb)
        }
        // The create reply carries no usage figures. The limits are derived from the request, so
        // limitGb 5 gives 5 * 1024 = 5120 MB for both limit and remaining, with nothing used.
        return post("/api/apk/tg-proxy/create", body)?.let { j ->
            if (!j.has("error") && j.optString("tg_link").isNotEmpty()) {
                TgProxy(
                    exists = true,
                    availableMb = 0f,
                    tgLink = j.optString("tg_link", ""),
                    shareUrl = j.optString("share_url", ""),
                    usedMb = 0f,
                    limitMb = limitGb * 1024f,
                    remainingMb = limitGb * 1024f
                )
            } else null
        }
    }

    /** @return true при успехе, false — при ошибке (включая отказ панели). */
    fun tgProxyDelete(hwid: String): Boolean {
        val body = JSONObject().apply { put("device", hwid) }
        val j = post("/api/apk/tg-proxy/delete", body) ?: return false
        // An error field counts as failure even when the HTTP status was 2xx.
        return !j.has("error")
    }

    /**
     * --- Линк / проверки ---
     *
     * Проверка привязки устройства через `/api/apk/link`. Возвращает true,
     * если панель ответила `linked: true`, false при `linked: false`; без
     * ответа, при не-JSON или без поля `linked` -- сохранённое значение.
     *
     * Также обновляет локальные prefs (username, expires_at, ...).
     */
    fun refreshLink(hwid: String): Boolean {
        // With no usable answer, the stored value is returned so a network failure never flips the
        // link state.
        val body = get("/api/apk/link?device=$hwid", hwid) ?: return PrefsManager.isLinked
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return PrefsManager.isLinked
        if (!j.has("linked")) return PrefsManager.isLinked
        val linked = j.optBoolean("linked", false)
        VpnLogger.i("refreshLink: linked=$linked")
        // Only a true answer writes prefs. A false answer returns without touching stored values.
        if (!linked) return false
        PrefsManager.isLinked = true
        PrefsManager.linkedUsername = j.optString("username", "")
        PrefsManager.remainingGb = j.optDouble("remaining_gb", 0.0).toFloat()
        PrefsManager.totalGb = j.optDouble("total_gb", 0.0).toFloat()
        PrefsManager.expiresAt = j.optString("expires_at", "")
        PrefsManager.ownerUserId = j.optLong("owner_user_id", 0L)
        j.optString("uuid", "").takeIf { it.isNotEmpty() }?.let {
            PrefsManager.deviceUuid = it
        }
        // sub_url сохраняется, только если текущий тенант его принимает.
        val tenant = TenantManager.currentCached
        val sub = j.optString("sub_url", "")
        if (TenantSubscription.acceptsUrl(tenant, sub)) {
            PrefsManager.subscriptionUrl = sub
            val uri = URI(sub)
            val path = uri.rawPath +
                (uri.rawQuery?.let { "?$it" } ?: "")
            // Тянем конфиг подписки по этому пути; сбой здесь не меняет
            // результат, linked уже выставлен.
            val ctx = ctxRef
            if (ctx != null) {
                // Any failure fetching or parsing the subscription is swallowed, so the method
                // still returns true.
                runCatching {
                    TenantApi.client(ctx).get(path, hwid)?.bodyText()?.let { cfgText ->
                        val parsed = TenantSubscription.parse(cfgText)
                        // An empty server list leaves the previously stored subscription config
                        // untouched.
                        if (parsed.servers.length() > 0) {
                            val payload = JSONObject().apply {
                                put("app_servers", parsed.servers)
                            }
                            val raw = payload.toString()
                            // The servers are wrapped as app_servers and validated before storing.
                            // A rejected snapshot keeps the old config.
                            val r = ConfigSnapshotParser.parseResult(raw)
                            if (r is ConfigParseResult.Accepted) {
                                PrefsManager.subscriptionConfigJson =
                                    r.snapshot.json
                                // This runs after the link response's uuid, so a uuid from the
                                // subscription overrides it.
                                parsed.uuid?.let { PrefsManager.deviceUuid = it }
                                // The repository refresh comes after the prefs are written, so it
                                // reads the new config.
                                ConfigRepositoryProvider.get(ctx, hwid)
                                    .refreshSubscription()
                                VpnLogger.i(
                                    "Subscription validated: servers=" +
                                        parsed.servers.length()
                                )
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Список сообщений от администратора. Возвращает сырой JSON-ответ панели.
     */
    fun fetchMessages(hwid: String): String? =
        get("/api/apk/messages?device=$hwid&platform=android&version=397", hwid)

    /**
     * --- Сообщения от админа ---
     *
     * Подтверждает действие [action] для одного сообщения. Возвращает HTTP-
     * статус окончательного ответа (2xx с телом ack или 400/404) либо -1,
     * если такого ответа нет.
     */
    fun ackMessage(hwid: String, id: Int, action: String): Int {
        val ctx = ctxRef ?: return -1
        val body = JSONObject().apply {
            put("device", hwid)
            put("message_id", id)
            put("action", action)
        }.toString().toByteArray(Charsets.UTF_8)
        // The predicate accepts only terminal responses: 400, 404, or a 2xx that looks like an
        // ack.
        val resp = TenantApi.client(ctx).post(
            "/api/apk/messages/ack", hwid, body, "application/json"
        ) { terminalOrZero(it.code, it.bodyText()) != 0 }
        // A 0 from terminalOrZero is mapped to -1, so callers never see 0.
        return resp?.let { terminalOrZero(it.code, it.bodyText()) }?.takeIf { it != 0 } ?: -1
    }

    /**
     * [code], если ответ окончательный: 400/404 или 2xx с телом, похожим
     * на ack; иначе 0.
     */
    private fun terminalOrZero(code: Int, respBody: String?): Int = when {
        // 400 and 404 are final answers for this message, not transient failures.
        code == 400 || code == 404 -> code
        code in 200..299 && looksLikeAck(respBody) -> code
        else -> 0
    }

    /** Тело содержит ключ `"ok"` или `"state"`. */
    private fun looksLikeAck(b: String?): Boolean =
        b != null && ("\"ok\"" in b || "\"state\"" in b)
}
