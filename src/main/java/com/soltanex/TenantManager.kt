package com.soltanex

import android.content.Context
import com.soltanex.neon.NeonNet

/**
 * The selected tenant. Persisted so the selection survives restarts; a switch is staged as a
 * pending id and committed through [TenantSwitchTransaction].
 */
object TenantManager {
    private const val PREFS = "tenant_prefs"
    private const val KEY_ACTIVE = "active_tenant_id"
    private const val KEY_PENDING = "pending_tenant_id"

    /** Last resolved or pinned tenant; cleared by [reset]. */
    @Volatile private var cached: Tenant? = null

    /**
     * This never reads preferences, so it reports hermes until current or pin has run.
     */
    val currentCached: Tenant
        get() = cached ?: Tenant.hermes

    private fun prefs(ctx: Context) =
        (ctx.applicationContext ?: ctx).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun switchTransaction(ctx: Context) = TenantSwitchTransaction(
        object : TenantSwitchTransaction.Store {
            override val activeId: String?
                get() = prefs(ctx).getString(KEY_ACTIVE, null)
            override val pendingId: String?
                get() = prefs(ctx).getString(KEY_PENDING, null)

            // commit writes synchronously and returns whether the write succeeded.
            override fun stage(id: String) =
                prefs(ctx).edit().putString(KEY_PENDING, id).commit()

            override fun disableAutoConnect(id: String) =
                Tenant.all.first { it.id == id }
                    .let { ctx.getSharedPreferences(TenantRouting.preferencesName(it), Context.MODE_PRIVATE) }
                    .edit()
                    .putBoolean("vpn_user_wants_on", false)
                    .commit()

            override fun activateAndClear(id: String) =
                prefs(ctx).edit().putString(KEY_ACTIVE, id).remove(KEY_PENDING).commit()
        },
    )

    fun requestSwitch(ctx: Context, tenant: Tenant): Boolean =
        switchTransaction(ctx).request(tenant.id)

    fun recoverPendingSwitch(ctx: Context): Boolean =
        switchTransaction(ctx).recover()

    fun hasPendingSwitch(ctx: Context): Boolean =
        prefs(ctx).contains(KEY_PENDING)

    /** Resolves the stored tenant id once and caches the result. */
    fun current(ctx: Context): Tenant {
        // Once a tenant is cached, later changes to the stored id are not read until pin or reset
        // runs.
        cached?.let { return it }
        val resolved = Tenant.resolve(prefs(ctx).getString(KEY_ACTIVE, null))
        cached = resolved
        return resolved
    }

    /** True once a tenant id has been stored. */
    fun isPinned(ctx: Context): Boolean =
        prefs(ctx).getString(KEY_ACTIVE, null) != null

    fun pin(ctx: Context, tenant: Tenant) {
        // The id is stored even for an unavailable tenant, which is then cached as hermes. apply
        // writes asynchronously.
        prefs(ctx).edit().putString(KEY_ACTIVE, tenant.id).apply()
        cached = if (tenant.available) tenant else Tenant.hermes
    }

    /**
     * Pins the tenant whose [Tenant.sourceMarker] equals the lower-cased [marker], if it is
     * available; otherwise does nothing.
     */
    fun pinFromSourceMarker(ctx: Context, marker: String?) {
        val tenant = Tenant.all.firstOrNull { it.sourceMarker == marker?.lowercase() } ?: return
        if (tenant.available) pin(ctx, tenant)
    }

    /**
     * Binds this device to the account of a one-time link [code] (POST /api/apk/link-code) and, once
     * linked, refreshes the link state (GB, expiry, subscription). Any request failure is Network.
     */
    fun exchangeLinkCode(ctx: Context, code: String): LinkCodeResult {
        val hwid = DeviceIdentity.hwid(ctx)
        val result = runCatching {
            TenantLinkCodeApi(TenantApi.client(ctx), hwid).submit(LinkCodePolicy.normalize(code))
        }.getOrElse { LinkCodeResult.Network }
        VpnLogger.i("LINK_CODE result=${result.label}")
        if (result is LinkCodeResult.Linked) {
            NeonNet.initCtx(ctx)
            val refreshed = runCatching { NeonNet.refreshLink(hwid) }.getOrDefault(false)
            VpnLogger.i("LINK_CODE refresh linked=$refreshed")
        }
        return result
    }

    /** Forgets the stored and the cached tenant. */
    fun reset(ctx: Context) {
        // Only the active id is removed; a pending switch stays.
        prefs(ctx).edit().remove(KEY_ACTIVE).apply()
        cached = null
    }
}
