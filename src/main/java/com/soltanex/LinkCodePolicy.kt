package com.soltanex

import java.util.Locale

import org.json.JSONObject

/**
 * Pure one-time link-code rules:
 *  - 6 symbols from [ALPHABET],
 *  - Cyrillic look-alikes (e.g. `К` vs `K`, `Х` vs `X`) are folded to Latin on input,
 *  - the server answer is mapped to a [LinkCodeResult].
 */
object LinkCodePolicy {
    const val PATH = "/api/apk/link-code"
    const val LENGTH = 6
    const val TEXT_SUCCESS = "Готово! Устройство привязано к аккаунту."
    const val TEXT_CONFIRM_REBIND = "Устройство будет привязано к аккаунту из кода. Продолжить?"
    /**
     * Omits I, L, O, 0 and 1.
     */
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    // Cyrillic letters that look like Latin ones, paired by index with LATIN.
    private const val CYRILLIC = "\u0410\u0412\u0415\u041a\u041c\u041d\u041e\u0420\u0421\u0422\u0423\u0425" // А В Е К М Н О Р С Т У Х
    /**
     * Must match CYRILLIC in length and order: index i of one maps to index i of the other.
     */
    private const val LATIN = "ABEKMHOPCTYX"

    /** Upper-case, fold look-alike Cyrillic to Latin, keep only [A-Z0-9], cap at 6. */
    @JvmStatic
    fun normalize(raw: String): String {
        val out = StringBuilder(LENGTH)
        // Upper-casing first lets lower-case Cyrillic look-alikes fold too. Locale.ROOT stops `i`
        // becoming a dotted capital under a Turkish locale.
        for (ch in raw.uppercase(Locale.ROOT)) {
            val folded = CYRILLIC.indexOf(ch).let { if (it >= 0) LATIN[it] else ch }
            if (folded in 'A'..'Z' || folded in '0'..'9') {
                out.append(folded)
                // Extra input is dropped, e.g. "к7-х 2abc9" gives "K7X2AB".
                if (out.length == LENGTH) break
            }
        }
        return out.toString()
    }

    @JvmStatic
    fun isComplete(code: String): Boolean = code.length == LENGTH

    /** JSON body for the exchange: `{"code":…,"device":…}`. */
    @JvmStatic
    fun requestBody(code: String, hwid: String): ByteArray =
        JSONObject().put("code", code).put("device", hwid).toString().toByteArray(Charsets.UTF_8)

    /**
     * Classify an exchange from the HTTP status and raw body.
     * 200 + ok → [LinkCodeResult.Linked]; otherwise map the JSON `error` to a failure.
     */
    @JvmStatic
    fun parse(code: Int?, body: String?): LinkCodeResult {
        // No status means no HTTP answer at all.
        if (code == null) return LinkCodeResult.Network
        val json = body?.let { b ->
            val s = b.indexOf('{')
            val e = b.lastIndexOf('}')
            if (s >= 0 && e > s) runCatching { JSONObject(b.substring(s, e + 1)) }.getOrNull() else null
        }
        // Needs a JSON boolean true. The string "true" or the number 1 does not count.
        if (code == 200 && json != null && json.opt("ok") == true) {
            // Missing fields default to owner 0 and not rebound.
            return LinkCodeResult.Linked(json.optLong("owner_user_id", 0L), json.optBoolean("rebound", false))
        }
        // With no body or an unknown error, a 429 is still RateLimited. Any other status,
        // including 200 without ok, is Network.
        return when (json?.optString("error")) {
            "bad_code" -> LinkCodeResult.BadCode
            "bad_device" -> LinkCodeResult.BadDevice
            "code_not_found" -> LinkCodeResult.NotFound
            "rate_limited" -> LinkCodeResult.RateLimited
            else -> if (code == 429) LinkCodeResult.RateLimited else LinkCodeResult.Network
        }
    }

    /** Persistent instruction (where to get the code). */
    @JvmStatic
    fun hint(tenant: Tenant): String =
        "Откройте бота @${tenant.telegramBot} → «Подключить ещё устройство» " +
            "(или личный кабинет → «Добавить устройство») и введите 6-значный код."

    /** Human message for anything but [LinkCodeResult.Linked]. Safe to show as-is. */
    @JvmStatic
    fun errorText(result: LinkCodeResult): String? = when (result) {
        is LinkCodeResult.Linked -> null
        LinkCodeResult.BadCode -> "Код — это 6 латинских букв и цифр."
        LinkCodeResult.NotFound -> "Код не подошёл или устарел. Получите новый код в боте — он действует 30 минут."
        LinkCodeResult.RateLimited -> "Слишком много попыток. Подождите 10 минут."
        LinkCodeResult.Network -> "Не удалось связаться с сервером. Проверьте интернет и попробуйте ещё раз."
        // Shares the Network wording.
        LinkCodeResult.BadDevice -> "Не удалось связаться с сервером. Проверьте интернет и попробуйте ещё раз."
    }
}
