package com.soltanex

import android.content.Context

/**
 * The tenant's user-facing name, for text that resource overrides can't reach.
 */
object AppBrand {

    // Used when the current tenant can't be resolved.
    private const val FALLBACK = "Hermes"

    /** The display name of the tenant currently serving. */
    fun name(ctx: Context): String =
        runCatching { TenantManager.current(ctx).displayName }.getOrDefault(FALLBACK)

    /** Replace the legacy "VPNR" token in a string with the current tenant name. */
    fun scrub(ctx: Context, text: String): String =
        if (!text.contains("VPNR")) text
        else text.replace(
            "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 VPNR",   // "приложение VPNR" -> "приложение"
            "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435",
        ).replace("VPNR", name(ctx))
}
