/*
 * Submits a link code for hwid, logs the result label, and refreshes the subscription link only
 * when the result is Linked.
 */
package com.soltanex.neon

import android.content.Context
import com.soltanex.LinkCodeResult
import com.soltanex.TenantApi
import com.soltanex.TenantLinkCodeApi
import com.soltanex.VpnLogger

/** Отправка кода привязки; при [LinkCodeResult.Linked] обновляет ссылку подписки. */
internal suspend fun linkCode(
    context: Context,
    hwid: String,
    code: String,
): LinkCodeResult {
    // Any exception while building the client or submitting becomes LinkCodeResult.Network instead
    // of propagating.
    val result = runCatching {
        TenantLinkCodeApi(TenantApi.client(context), hwid).submit(code)
    }.getOrElse { LinkCodeResult.Network }
    VpnLogger.i("TV_LINK_CODE result=${result.label}")
    if (result is LinkCodeResult.Linked) {
        // A failed refresh is ignored, so the caller still gets Linked.
        runCatching { NeonNet.refreshLink(hwid) }
    }
    return result
}
