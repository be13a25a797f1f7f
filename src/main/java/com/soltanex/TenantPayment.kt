package com.soltanex

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Tariffs (/api/apk/tariffs) and the checkout page of the tenant API. */
object TenantPayment {
    /** `{"tariffs":[{id, title, price, badge, days, gb}]}` (or the bare array); entries without an id are dropped. */
    @JvmStatic
    fun parseTariffs(body: String?): List<TenantTariff> {
        val text = body?.trim().orEmpty()
        val array = runCatching {
            if (text.startsWith("[")) JSONArray(text) else JSONObject(text).optJSONArray("tariffs")
        }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val t = array.optJSONObject(i) ?: return@mapNotNull null
            val id = t.optString("id").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            TenantTariff(id, t.optString("title", id), t.optInt("price"), t.optString("badge"), t.optInt("days"), t.optInt("gb"))
        }
    }

    /** The checkout page for [tariffId] on the tenant's API host (opening it starts the payment); null without a tenant. */
    @JvmStatic
    fun checkoutUrl(tenant: Tenant?, tariffId: String, hwid: String): String? {
        if (tenant == null || tariffId.isBlank()) return null
        return AndroidProtectedApiTransport.overrideUrl(
            "${tenant.apiDirectHost}/api/apk/payment?tariff_id=${URLEncoder.encode(tariffId, "UTF-8")}" +
                "&device=${URLEncoder.encode(hwid, "UTF-8")}"
        )
    }
}
