/*
 * Stores the app's persistent settings, account, update, config and traffic state in one
 * SharedPreferences file. The file's name is chosen per tenant by storageName. init or
 * ensureInitialized must run before any property is touched, because every accessor goes through
 * the lateinit prefs. Most setters queue an asynchronous apply, while stopForProjectSwitch,
 * commitServerConfig and the apiEdgeBackoffJson setter use a blocking commit. init also runs two
 * one-shot migrations guarded by marker flags. commitServerConfig writes a whole accepted remote
 * config in one batch, and many of the plain getters below then read the keys it wrote.
 */
package com.soltanex

import android.content.Context
import android.content.SharedPreferences

/**
 * A process-wide singleton: every caller shares the same prefs handle, so re-running init
 * redirects all accessors at once to whichever file storageName picks at that moment.
 */
object PrefsManager {
    private const val PREFS_NAME = "vpnr_prefs"
    /**
     * Every getter and setter dereferences this handle, so touching any property before init
     * throws UninitializedPropertyAccessException rather than returning a default.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Mode ids offered to the user; XHTTP_MODES pairs each id with its label, and xhttpMode's
     * stored default "packet-up" matches MODE_PACKET_UP.
     */
    const val MODE_PACKET_UP = "packet-up"
    const val MODE_AUTO = "auto"
    const val MODE_STREAM_ONE = "stream-one"
    const val MODE_STREAM_UP = "stream-up"

    /**
     * Padding sizes are kept as "min-max" strings rather than numbers; paddingSize's default
     * "100-1000" matches PADDING_MEDIUM.
     */
    const val PADDING_SMALL = "50-200"
    const val PADDING_MEDIUM = "100-1000"
    const val PADDING_LARGE = "500-2000"

    // XHTTP mode id -> label shown to the user.
    val XHTTP_MODES: List<Pair<String, String>> = listOf(
        MODE_PACKET_UP to "packet-up (CDN, рекомендуется)",
        MODE_AUTO to "auto (авто выбор)",
        MODE_STREAM_ONE to "stream-one (низкий пинг)",
        MODE_STREAM_UP to "stream-up (gRPC)",
    )

    // Padding range -> label shown to the user.
    val PADDING_SIZES: List<Pair<String, String>> = listOf(
        PADDING_SMALL to "Малый (50-200) - низкий пинг",
        PADDING_MEDIUM to "Средний (100-1000) - баланс",
        PADDING_LARGE to "Большой (500-2000) - маскировка",
    )

    /**
     * The property reference check is allowed only inside the object that declares the lateinit,
     * so outside code must call this helper instead.
     */
    @JvmStatic
    fun isInitialized(): Boolean = ::prefs.isInitialized

    /**
     * Initializes only on the first call, so it can be used freely at entry points; later calls
     * leave the current prefs handle in place, even if the tenant has changed since.
     */
    @JvmStatic
    fun ensureInitialized(context: Context) {
        // Uses the application context when one exists and falls back to the context that was
        // passed in when applicationContext is null.
        if (!isInitialized()) init(context.applicationContext ?: context)
    }

    /**
     * The current tenant is passed to TenantRouting only when TenantManager reports it as pinned;
     * otherwise null is passed, and TenantRouting decides the name for that case.
     */
    fun storageName(context: Context): String = TenantRouting.preferencesName(
        if (TenantManager.isPinned(context)) TenantManager.current(context) else null
    )

    /**
     * Unlike ensureInitialized, this always reopens the file and re-runs the migration checks.
     * Each migration is skipped once its marker is set in the file now open, so a newly routed
     * tenant file gets both migrations on its first init.
     */
    fun init(context: Context) {
        // MODE_PRIVATE keeps the file readable only by this app's uid.
        prefs = context.getSharedPreferences(storageName(context), Context.MODE_PRIVATE)
        // One-shot: force always-whitelist mode for everyone.
        if (!prefs.getBoolean(KEY_ALWAYS_WHITELIST_DEFAULTED, false)) {
            // All three values go into one editor, so the forced flags and the marker that blocks
            // re-running appear together. apply updates the in-memory map at once, so later reads
            // in this process already see true before the write reaches disk.
            prefs.edit()
                .putBoolean(KEY_ALWAYS_WHITELIST, true)
                .putBoolean(KEY_NETWORK_MODE_ASKED, true)
                .putBoolean(KEY_ALWAYS_WHITELIST_DEFAULTED, true)
                .apply()
        }
        // One-shot: drop the legacy VPN server cache.
        if (!prefs.getBoolean(KEY_LEGACY_VPN_SERVERS_CLEARED, false)) {
            // Removes the cached server list and its check time, then sets the marker, so the
            // vpnServersJson and lastVpnServerCheck getters read their empty defaults ("" and 0)
            // until they are written again.
            prefs.edit()
                .remove(KEY_VPN_SERVERS_JSON)
                .remove(KEY_LAST_VPN_SERVER_CHECK)
                .putBoolean(KEY_LEGACY_VPN_SERVERS_CLEARED, true)
                .apply()
        }
    }

    /**
     * These two keys are read only by the migration checks in init; each holds false until its
     * migration has run once in the current file.
     */
    private const val KEY_ALWAYS_WHITELIST_DEFAULTED = "always_whitelist_defaulted_dialog_removed"
    private const val KEY_LEGACY_VPN_SERVERS_CLEARED = "legacy_vpn_servers_cleared_v392"

    /**
     * getString is nullable in the platform signature, so this getter and the other String getters
     * add "?: \"\"" to always hand callers a non-null value.
     */
    var appSession: String
        get() = prefs.getString("app_session", "") ?: ""
        set(v) { prefs.edit().putString("app_session", v).apply() }

    var subscriptionUrl: String
        get() = prefs.getString("subscription_url", "") ?: ""
        set(value) {
            // Stored exactly as given, with no URL check; an empty string means no subscription is
            // set.
            prefs.edit().putString("subscription_url", value).apply()
        }

    var subscriptionConfigJson: String
        get() = prefs.getString("subscription_config_json", "") ?: ""
        set(value) {
            // commitServerConfig also writes this key, with the snapshot json, when the accepted
            // config's source is "subscription".
            prefs.edit().putString("subscription_config_json", value).apply()
        }

    // --- update check / pending update ---

    var autoUpdateCheck: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPDATE_CHECK, true)
        set(value) {
            // The getter defaults to true, so automatic update checks are on until the user turns
            // them off.
            prefs.edit().putBoolean(KEY_AUTO_UPDATE_CHECK, value).apply()
        }

    var lastUpdateCheckAt: Long
        get() = prefs.getLong("last_update_check_at", 0L)
        set(value) {
            // Reads as 0 until the first write, which callers can treat as "never checked".
            prefs.edit().putLong("last_update_check_at", value).apply()
        }

    var lastUpdateReminderAt: Long
        get() = prefs.getLong("last_update_reminder_at", 0L)
        set(value) {
            prefs.edit().putLong("last_update_reminder_at", value).apply()
        }

    var lastUpdateManifestVersion: Int
        get() = prefs.getInt("last_update_manifest_version", 0)
        set(value) {
            // Reads as 0 when no update manifest version has ever been recorded.
            prefs.edit().putInt("last_update_manifest_version", value).apply()
        }

    var updateState: String
        get() = prefs.getString("update_state", "never_checked") ?: "never_checked"
        set(value) {
            // Free-form state string with no validation; it reads as "never_checked" until the
            // first write.
            prefs.edit().putString("update_state", value).apply()
        }

    var updateSource: String
        get() = prefs.getString("update_source", "") ?: ""
        set(value) {
            prefs.edit().putString("update_source", value).apply()
        }

    var pendingUpdateVersion: Int
        get() = prefs.getInt("pending_update_version", 0)
        set(value) {
            // This and the next five pending-update fields are removed together by
            // clearPendingUpdate, after which each reads its default again (0, "", or false).
            prefs.edit().putInt("pending_update_version", value).apply()
        }

    var pendingUpdateChangelog: String
        get() = prefs.getString("pending_update_changelog", "") ?: ""
        set(value) {
            prefs.edit().putString("pending_update_changelog", value).apply()
        }

    var pendingUpdateApkPath: String
        get() = prefs.getString("pending_update_apk_path", "") ?: ""
        set(value) {
            // Holds only a path string; nothing here checks whether the file exists.
            prefs.edit().putString("pending_update_apk_path", value).apply()
        }

    var pendingUpdateForced: Boolean
        get() = prefs.getBoolean("pending_update_forced", false)
        set(value) {
            prefs.edit().putBoolean("pending_update_forced", value).apply()
        }

    var pendingUpdateSnoozedVersion: Int
        get() = prefs.getInt("pending_update_snoozed_version", 0)
        set(value) {
            // This field and pendingUpdateSnoozedUntil form the snooze record for a single
            // version, and clearPendingUpdate clears both of them.
            prefs.edit().putInt("pending_update_snoozed_version", value).apply()
        }

    var pendingUpdateSnoozedUntil: Long
        get() = prefs.getLong("pending_update_snoozed_until", 0L)
        set(value) {
            prefs.edit().putLong("pending_update_snoozed_until", value).apply()
        }

    /**
     * Removes all six pending_update_* keys in one editor, so no reader can see a half-cleared
     * set. It leaves the last_update_* fields, update_state and update_source as they are.
     */
    fun clearPendingUpdate() {
        prefs.edit()
            .remove("pending_update_version")
            .remove("pending_update_changelog")
            .remove("pending_update_apk_path")
            .remove("pending_update_forced")
            .remove("pending_update_snoozed_version")
            .remove("pending_update_snoozed_until")
            .apply()
    }

    var alwaysWhitelistMode: Boolean
        get() = prefs.getBoolean("always_whitelist_mode", true)
        set(value) {
            // This is the same key as KEY_ALWAYS_WHITELIST, which init forces to true once per
            // file. The getter also defaults to true.
            prefs.edit().putBoolean("always_whitelist_mode", value).apply()
        }

    // Migration marker.
    var whitelistForcedV235: Boolean
        get() = prefs.getBoolean("whitelist_forced_v235", false)
        set(value) {
            // Marker flag; it reads false until a caller sets it.
            prefs.edit().putBoolean("whitelist_forced_v235", value).apply()
        }

    // Persisted preference: was the VPN supposed to be on? Never stored as
    // true while a tenant switch is in progress.
    var vpnUserWantsOn: Boolean
        get() = prefs.getBoolean("vpn_user_wants_on", true)
        set(value) {
            // While TenantSwitchRuntime.inProgress is true, any write stores false. For example,
            // assigning true during a switch persists false, but assigning false always persists
            // false.
            prefs.edit().putBoolean("vpn_user_wants_on", value && !TenantSwitchRuntime.inProgress).apply()
        }

    /**
     * Writes false without checking the switch flag. Because it uses commit, the value is on disk
     * before the call returns. It returns commit's result, which is false if the write failed.
     */
    fun stopForProjectSwitch(): Boolean =
        prefs.edit().putBoolean("vpn_user_wants_on", false).commit()

    var networkModeAsked: Boolean
        get() = prefs.getBoolean("network_mode_asked", false)
        set(value) {
            // init sets this to true during the one-shot always-whitelist migration, so it reads
            // true from then on unless it is reset.
            prefs.edit().putBoolean("network_mode_asked", value).apply()
        }

    var askedBatteryOptim: Boolean
        get() = prefs.getBoolean("asked_battery_optim", false)
        set(value) {
            prefs.edit().putBoolean("asked_battery_optim", value).apply()
        }

    var showNotifications: Boolean
        get() = prefs.getBoolean("show_notifications", true)
        set(value) {
            // Defaults to true; this key is separate from notifications_enabled, which is a
            // different flag.
            prefs.edit().putBoolean("show_notifications", value).apply()
        }

    // One-shot flag for the first notification permission prompt.
    var notifPermissionPrompted: Boolean
        get() = prefs.getBoolean("notif_permission_prompted", false)
        set(value) {
            // One-shot marker: it reads false until the first prompt is recorded.
            prefs.edit().putBoolean("notif_permission_prompted", value).apply()
        }

    var serverUrl: String
        get() = prefs.getString("server_url", "http://203.0.113.10:8080") ?: "http://203.0.113.10:8080"
        set(value) {
            // The default is repeated after "?:" because getString is nullable; the value written
            // is stored without any URL validation.
            prefs.edit().putString("server_url", value).apply()
        }

    var xhttpMode: String
        get() = prefs.getString("xhttp_mode", "packet-up") ?: "packet-up"
        set(value) {
            // Unlike hysteriaCongestionMode, the setter stores any string, so a value outside the
            // MODE_* constants is persisted and read back unchanged.
            prefs.edit().putString("xhttp_mode", value).apply()
        }

    var muxEnabled: Boolean
        get() = prefs.getBoolean("mux_enabled", false)
        set(value) {
            // Multiplexing is off unless it has been explicitly enabled.
            prefs.edit().putBoolean("mux_enabled", value).apply()
        }

    var paddingSize: String
        get() = prefs.getString("padding_size", "100-1000") ?: "100-1000"
        set(value) {
            // Stored as given, with no check against the PADDING_* constants.
            prefs.edit().putString("padding_size", value).apply()
        }

    var lastConnectedTime: Long
        get() = prefs.getLong("last_connected_time", 0L)
        set(value) {
            // Reads as 0 until a connection time has been recorded.
            prefs.edit().putLong("last_connected_time", value).apply()
        }

    var totalDownload: Long
        get() = prefs.getLong("total_download", 0L)
        set(value) {
            // Running byte counter; addToTotalDownload adds to it and resetStats sets it back to
            // 0.
            prefs.edit().putLong("total_download", value).apply()
        }

    var totalUpload: Long
        get() = prefs.getLong("total_upload", 0L)
        set(value) {
            // Running byte counter; addToTotalUpload adds to it and resetStats sets it back to 0.
            prefs.edit().putLong("total_upload", value).apply()
        }

    var isLinked: Boolean
        get() = prefs.getBoolean("is_linked", false)
        set(value) {
            // Account link state; linkedUsername reads "" until it is written.
            prefs.edit().putBoolean("is_linked", value).apply()
        }

    var linkedUsername: String
        get() = prefs.getString("linked_username", "") ?: ""
        set(value) {
            prefs.edit().putString("linked_username", value).apply()
        }

    var bindPending: Boolean
        get() = prefs.getBoolean("bind_pending", false)
        set(value) {
            // This and the next two bind fields describe one pending bind attempt;
            // clearBindPending resets all three together.
            prefs.edit().putBoolean("bind_pending", value).apply()
        }

    var bindPendingMethod: String
        get() = prefs.getString("bind_pending_method", "") ?: ""
        set(value) {
            prefs.edit().putString("bind_pending_method", value).apply()
        }

    var bindPendingStartedAt: Long
        get() = prefs.getLong("bind_pending_started_at", 0L)
        set(value) {
            // Reads as 0 when no bind attempt has been recorded.
            prefs.edit().putLong("bind_pending_started_at", value).apply()
        }

    /**
     * Writes bind_pending as false rather than removing it. The other two keys are removed, so
     * they read back as "" and 0.
     */
    fun clearBindPending() {
        prefs.edit()
            .putBoolean("bind_pending", false)
            .remove("bind_pending_method")
            .remove("bind_pending_started_at")
            .apply()
    }

    var remainingGb: Float
        get() = prefs.getFloat("remaining_gb", 0f)
        set(value) {
            // Float values; both traffic quotas read 0f until the server data has been stored.
            prefs.edit().putFloat("remaining_gb", value).apply()
        }

    var totalGb: Float
        get() = prefs.getFloat("total_gb", 0f)
        set(value) {
            prefs.edit().putFloat("total_gb", value).apply()
        }

    var expiresAt: String
        get() = prefs.getString("expires_at", "") ?: ""
        set(value) {
            // Kept as the raw string given; no date parsing happens here.
            prefs.edit().putString("expires_at", value).apply()
        }

    var deviceUuid: String
        get() = prefs.getString("device_uuid", "") ?: ""
        set(value) {
            // Reads as "" until some caller stores an id; nothing in this object generates one.
            prefs.edit().putString("device_uuid", value).apply()
        }

    var vpnServersJson: String
        get() = prefs.getString(KEY_VPN_SERVERS_JSON, "") ?: ""
        set(value) {
            // init removes this key once per file, so the getter returns "" after that migration
            // until a new value is written.
            prefs.edit().putString(KEY_VPN_SERVERS_JSON, value).apply()
        }

    var lastVpnServerCheck: Long
        get() = prefs.getLong(KEY_LAST_VPN_SERVER_CHECK, 0L)
        set(value) {
            // Cleared together with vpnServersJson by the one-shot migration in init.
            prefs.edit().putLong(KEY_LAST_VPN_SERVER_CHECK, value).apply()
        }

    /**
     * commitServerConfig fills this with the encrypted body, but only for configs whose source is
     * not "subscription".
     */
    var encryptedConfigCache: String
        get() = prefs.getString(KEY_ENCRYPTED_CONFIG_CACHE, "") ?: ""
        set(value) { prefs.edit().putString(KEY_ENCRYPTED_CONFIG_CACHE, value).apply() }

    /**
     * Also written by commitServerConfig from snapshot.autoselectCascadeJson.
     */
    var autoselectCascadeJson: String
        get() = prefs.getString("autoselect_cascade_json", "") ?: ""
        set(value) { prefs.edit().putString("autoselect_cascade_json", value).apply() }

    /**
     * Also written by commitServerConfig from snapshot.submarineObfsJson.
     */
    var submarineObfsJson: String
        get() = prefs.getString("submarine_obfs_json", "") ?: ""
        set(value) { prefs.edit().putString("submarine_obfs_json", value).apply() }

    // Client-side DNS pin for submarine: a stable edge IP plus the gateway host.
    var submarinePinIp: String
        get() = prefs.getString("submarine_pin_ip", "") ?: ""
        set(value) { prefs.edit().putString("submarine_pin_ip", value).apply() }
    /**
     * Written together with submarinePinIp in a single commitServerConfig batch.
     */
    var submarinePinHost: String
        get() = prefs.getString("submarine_pin_host", "") ?: ""
        set(value) { prefs.edit().putString("submarine_pin_host", value).apply() }

    /**
     * Stored as an opaque string; the format is decided by the caller.
     */
    var lastAutoselectDate: String
        get() = prefs.getString("last_autoselect_date", "") ?: ""
        set(value) { prefs.edit().putString("last_autoselect_date", value).apply() }

    /**
     * Free-form host string; it reads "" when none has been recorded.
     */
    var lastWorkingServerHost: String
        get() = prefs.getString("last_working_server_host", "") ?: ""
        set(value) { prefs.edit().putString("last_working_server_host", value).apply() }

    var lastHysteriaJson: String
        get() = prefs.getString("last_hysteria_json", "") ?: ""
        set(value) { prefs.edit().putString("last_hysteria_json", value).apply() }

    var activeServerName: String
        get() = prefs.getString("active_server_name", "") ?: ""
        set(value) { prefs.edit().putString("active_server_name", value).apply() }

    // Hysteria2 congestion-control mode. Unknown or missing values fall back
    // to "bbr-standard".
    const val HYSTERIA_CC_BBR_STANDARD = "bbr-standard"
    /**
     * Only the three HYSTERIA_CC_* values survive either the getter or the setter of
     * hysteriaCongestionMode.
     */
    const val HYSTERIA_CC_BBR_CONSERVATIVE = "bbr-conservative"
    const val HYSTERIA_CC_RENO = "reno"

    /**
     * The getter maps any stored or missing value onto the three constants. For example, a stored
     * "xyz" or an absent key both read as "bbr-standard", and a stored "reno" reads as "reno".
     */
    var hysteriaCongestionMode: String
        get() = when (prefs.getString("hysteria_congestion_mode", HYSTERIA_CC_BBR_STANDARD)) {
            HYSTERIA_CC_RENO -> HYSTERIA_CC_RENO
            HYSTERIA_CC_BBR_CONSERVATIVE -> HYSTERIA_CC_BBR_CONSERVATIVE
            else -> HYSTERIA_CC_BBR_STANDARD
        }
        set(value) {
            // The same mapping runs before the write, so a value written through this setter is
            // always one of the three constants.
            val safe = when (value) {
                HYSTERIA_CC_RENO -> HYSTERIA_CC_RENO
                HYSTERIA_CC_BBR_CONSERVATIVE -> HYSTERIA_CC_BBR_CONSERVATIVE
                else -> HYSTERIA_CC_BBR_STANDARD
            }
            prefs.edit().putString("hysteria_congestion_mode", safe).apply()
        }

    // Persisted hev-socks5-tunnel diagnostic profile id, normalized through
    // HevDiagnosticProfiles on read and write.
    var hevDiagnosticProfile: String
        get() = HevDiagnosticProfiles.normalizePersistedId(
            prefs.getString("hev_diagnostic_profile", "upstream-default"),
        )
        set(value) { prefs.edit().putString("hev_diagnostic_profile", HevDiagnosticProfiles.normalizePersistedId(value)).apply() }

    /**
     * Normalized on both read and write, so a value already on disk is passed through
     * normalizePostIntervalMs before callers see it. The raw default of 5 is normalized too.
     */
    var submarinePostIntervalMs: Int
        get() = SubmarineXhttpTunings.normalizePostIntervalMs(
            prefs.getInt("submarine_post_interval_ms", 5),
        )
        set(value) { prefs.edit().putInt("submarine_post_interval_ms", SubmarineXhttpTunings.normalizePostIntervalMs(value)).apply() }

    /**
     * The raw default of 16 also passes through normalizeXudpConcurrency before it is returned.
     */
    var submarineXudpConcurrency: Int
        get() = SubmarineXhttpTunings.normalizeXudpConcurrency(
            prefs.getInt("submarine_xudp_concurrency", 16),
        )
        set(value) { prefs.edit().putInt("submarine_xudp_concurrency", SubmarineXhttpTunings.normalizeXudpConcurrency(value)).apply() }

    /**
     * Reads as "none" until a transport has been recorded.
     */
    var activeTransportDebug: String
        get() = prefs.getString("active_transport_debug", "none") ?: "none"
        set(value) { prefs.edit().putString("active_transport_debug", value).apply() }

    var lastCascadeStep: String
        get() = prefs.getString("last_cascade_step", "") ?: ""
        set(value) { prefs.edit().putString("last_cascade_step", value).apply() }

    /**
     * Companion timestamp to lastCascadeStep; it reads as 0 when no step has been recorded.
     */
    var lastCascadeStepAt: Long
        get() = prefs.getLong("last_cascade_step_at", 0L)
        set(value) { prefs.edit().putLong("last_cascade_step_at", value).apply() }

    var logSendHistory: String
        get() = prefs.getString("log_send_history", "") ?: ""
        set(value) { prefs.edit().putString("log_send_history", value).apply() }

    /**
     * Reads as "" when no log body is waiting to be sent.
     */
    var pendingLogBody: String
        get() = prefs.getString("pending_log_body", "") ?: ""
        set(value) { prefs.edit().putString("pending_log_body", value).apply() }

    /**
     * commitServerConfig writes this and the next three XHTTP fields from snapshot.xhttp, writing
     * "" when the section is missing.
     */
    var xhttpDomain: String
        get() = prefs.getString("xhttp_domain", "") ?: ""
        set(value) { prefs.edit().putString("xhttp_domain", value).apply() }

    /**
     * 443 when never written or when the accepted config has no xhttp section.
     */
    var xhttpPort: Int
        get() = prefs.getInt("xhttp_port", 443)
        set(value) { prefs.edit().putInt("xhttp_port", value).apply() }

    /**
     * Written by commitServerConfig; "" means the accepted config had no xhttp section.
     */
    var xhttpPath: String
        get() = prefs.getString("xhttp_path", "") ?: ""
        set(value) { prefs.edit().putString("xhttp_path", value).apply() }

    /**
     * Written by commitServerConfig; "" means no SNI value was supplied.
     */
    var xhttpSni: String
        get() = prefs.getString("xhttp_sni", "") ?: ""
        set(value) { prefs.edit().putString("xhttp_sni", value).apply() }

    /**
     * This and the following cashback fields are individual keys with no cross-checking, so the
     * current window and the next window are each updated independently.
     */
    var cashbackActive: Boolean
        get() = prefs.getBoolean("cashback_active", false)
        set(value) { prefs.edit().putBoolean("cashback_active", value).apply() }

    var cashbackUpcoming: Boolean
        get() = prefs.getBoolean("cashback_upcoming", false)
        set(value) { prefs.edit().putBoolean("cashback_upcoming", value).apply() }

    /**
     * Float percentage; it reads 0f when no cashback data has been stored.
     */
    var cashbackPercentage: Float
        get() = prefs.getFloat("cashback_percentage", 0f)
        set(value) { prefs.edit().putFloat("cashback_percentage", value).apply() }

    var cashbackStartDate: String
        get() = prefs.getString("cashback_start_date", "") ?: ""
        set(value) { prefs.edit().putString("cashback_start_date", value).apply() }

    var cashbackEndDate: String
        get() = prefs.getString("cashback_end_date", "") ?: ""
        set(value) { prefs.edit().putString("cashback_end_date", value).apply() }

    var cashbackNotifText: String
        get() = prefs.getString("cashback_notif_text", "") ?: ""
        set(value) { prefs.edit().putString("cashback_notif_text", value).apply() }

    var cashbackEarnedGb: Float
        get() = prefs.getFloat("cashback_earned_gb", 0f)
        set(value) { prefs.edit().putFloat("cashback_earned_gb", value).apply() }

    var cashbackDailyBase: Float
        get() = prefs.getFloat("cashback_daily_base", 0f)
        set(value) { prefs.edit().putFloat("cashback_daily_base", value).apply() }

    /**
     * The day string paired with cashbackDailyBase, so a caller can tell which day the base value
     * belongs to.
     */
    var cashbackDailyDate: String
        get() = prefs.getString("cashback_daily_date", "") ?: ""
        set(value) { prefs.edit().putString("cashback_daily_date", value).apply() }

    var cashbackNextPercentage: Float
        get() = prefs.getFloat("cashback_next_percentage", 0f)
        set(value) { prefs.edit().putFloat("cashback_next_percentage", value).apply() }

    var cashbackNextStartDate: String
        get() = prefs.getString("cashback_next_start_date", "") ?: ""
        set(value) { prefs.edit().putString("cashback_next_start_date", value).apply() }

    /**
     * Together with cashbackNextPercentage and cashbackNextStartDate, this describes the upcoming
     * cashback window.
     */
    var cashbackNextEndDate: String
        get() = prefs.getString("cashback_next_end_date", "") ?: ""
        set(value) { prefs.edit().putString("cashback_next_end_date", value).apply() }

    // Friend-traffic-share state.
    var isFriendDevice: Boolean
        get() = prefs.getBoolean("is_friend_device", false)
        set(value) { prefs.edit().putBoolean("is_friend_device", value).apply() }

    /**
     * A token waiting to be processed is kept apart from the accepted friendToken; both read ""
     * when absent.
     */
    var pendingFriendToken: String
        get() = prefs.getString("pending_friend_token", "") ?: ""
        set(value) { prefs.edit().putString("pending_friend_token", value).apply() }

    var friendToken: String
        get() = prefs.getString("friend_token", "") ?: ""
        set(value) { prefs.edit().putString("friend_token", value).apply() }

    /**
     * Reads as 0 when no owner has been stored.
     */
    var ownerUserId: Long
        get() = prefs.getLong("owner_user_id", 0L)
        set(value) { prefs.edit().putLong("owner_user_id", value).apply() }

    var autoSelectServer: Boolean
        get() = prefs.getBoolean("auto_select_server", true)
        set(value) { prefs.edit().putBoolean("auto_select_server", value).apply() }

    /**
     * Reads -1 until an index is chosen; selectedServerUid is kept as a separate key.
     */
    var selectedServerIndex: Int
        get() = prefs.getInt("selected_server_index", -1)
        set(value) { prefs.edit().putInt("selected_server_index", value).apply() }

    var notificationsEnabled: Boolean
        get() = prefs.getBoolean("notifications_enabled", true)
        set(value) { prefs.edit().putBoolean("notifications_enabled", value).apply() }

    /**
     * Reads true until it is explicitly set to false.
     */
    var isFirstLaunch: Boolean
        get() = prefs.getBoolean("is_first_launch", true)
        set(value) { prefs.edit().putBoolean("is_first_launch", value).apply() }

    /**
     * Reads 0 until a tutorial version has been recorded.
     */
    var tutorialVersion: Int
        get() = prefs.getInt("tutorial_version", 0)
        set(value) { prefs.edit().putInt("tutorial_version", value).apply() }

    var dohEnabled: Boolean
        get() = prefs.getBoolean("doh_enabled", false)
        set(value) { prefs.edit().putBoolean("doh_enabled", value).apply() }

    var dohProvider: String
        get() = prefs.getString("doh_provider", "cloudflare") ?: "cloudflare"
        set(value) { prefs.edit().putString("doh_provider", value).apply() }

    var customDns: String
        get() = prefs.getString("custom_dns", "") ?: ""
        set(value) { prefs.edit().putString("custom_dns", value).apply() }

    /**
     * Stored as given; it reads "off" when unset.
     */
    var splitTunnelMode: String
        get() = prefs.getString("split_tunnel_mode", "off") ?: "off"
        set(value) { prefs.edit().putString("split_tunnel_mode", value).apply() }

    /**
     * These Set getters return the platform's set instance, which Android's documentation says
     * must not be modified. Callers should build a new set and assign it instead.
     */
    var splitTunnelApps: Set<String>
        get() = prefs.getStringSet("split_tunnel_apps", emptySet()) ?: emptySet()
        set(value) { prefs.edit().putStringSet("split_tunnel_apps", value).apply() }

    /**
     * commitServerConfig also writes wl_apps, so accepting a config replaces whatever was stored
     * here before.
     */
    var whitelistApps: Set<String>
        get() = prefs.getStringSet("wl_apps", emptySet()) ?: emptySet()
        set(value) { prefs.edit().putStringSet("wl_apps", value).apply() }

    /**
     * commitServerConfig also writes wl_domains, so the next accepted config overwrites this list.
     */
    var whitelistDomains: Set<String>
        get() = prefs.getStringSet("wl_domains", emptySet()) ?: emptySet()
        set(value) { prefs.edit().putStringSet("wl_domains", value).apply() }

    /**
     * User-added domains are kept in their own key, which commitServerConfig does not touch.
     */
    var customWhitelistDomains: Set<String>
        get() = prefs.getStringSet("wl_custom_domains", emptySet()) ?: emptySet()
        set(value) { prefs.edit().putStringSet("wl_custom_domains", value).apply() }

    /**
     * Defaults to true; commitServerConfig can seed it once from the config, after which wl_seeded
     * blocks any further seeding.
     */
    var whitelistEnabled: Boolean
        get() = prefs.getBoolean("wl_enabled", true)
        set(value) { prefs.edit().putBoolean("wl_enabled", value).apply() }

    // One-shot marker: the whitelist on/off flag has been seeded.
    var whitelistSeeded: Boolean
        get() = prefs.getBoolean("wl_seeded", false)
        set(value) { prefs.edit().putBoolean("wl_seeded", value).apply() }

    /**
     * Whatever set is assigned replaces the stored one in full; to add an entry, read the set,
     * copy it, add to the copy and assign it back.
     */
    var dismissedFriendTrafficAlerts: Set<String>
        get() = prefs.getStringSet("dismissed_friend_traffic_alerts", emptySet()) ?: emptySet()
        set(value) {
            prefs.edit().putStringSet("dismissed_friend_traffic_alerts", value).apply()
        }

    /**
     * Same replacement rule as dismissedFriendTrafficAlerts, applied to its own key.
     */
    var dismissedDeadServerAlerts: Set<String>
        get() = prefs.getStringSet("dismissed_dead_server_alerts", emptySet()) ?: emptySet()
        set(value) {
            prefs.edit().putStringSet("dismissed_dead_server_alerts", value).apply()
        }

    // One-shot marker for auto-applying the recommended bypass group.
    var recommendedBypassApplied: Boolean
        get() = prefs.getBoolean("recommended_bypass_applied", false)
        set(value) { prefs.edit().putBoolean("recommended_bypass_applied", value).apply() }

    var invitePageUrl: String
        get() = prefs.getString("invite_page_url", "") ?: ""
        set(value) { prefs.edit().putString("invite_page_url", value).apply() }

    /**
     * Key for autoUpdateCheck; the getter for that key defaults to true.
     */
    private const val KEY_AUTO_UPDATE_CHECK = "auto_update_check"

    /**
     * Key names that accessors, init and commitServerConfig share; changing any value here points
     * the code at a different stored entry.
     */
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_IS_LINKED = "is_linked"
    private const val KEY_LINKED_USERNAME = "linked_username"
    private const val KEY_BIND_PENDING = "bind_pending"
    private const val KEY_BIND_METHOD = "bind_pending_method"
    private const val KEY_BIND_STARTED_AT = "bind_pending_started_at"
    private const val KEY_REMAINING_GB = "remaining_gb"
    private const val KEY_TOTAL_GB = "total_gb"
    private const val KEY_EXPIRES_AT = "expires_at"
    private const val KEY_DEVICE_UUID = "device_uuid"
    /**
     * These two keys are used both by their accessors and by the removal migration in init.
     */
    private const val KEY_VPN_SERVERS_JSON = "vpn_servers_json"
    private const val KEY_LAST_VPN_SERVER_CHECK = "last_vpn_server_check"
    private const val KEY_ALWAYS_WHITELIST = "always_whitelist_mode"
    private const val KEY_NETWORK_MODE_ASKED = "network_mode_asked"
    private const val KEY_SHOW_NOTIFICATIONS = "show_notifications"
    private const val KEY_ASKED_BATTERY_OPTIM = "asked_battery_optim"
    private const val KEY_PADDING_SIZE = "padding_size"
    private const val KEY_LAST_CONNECTED_TIME = "last_connected_time"
    private const val KEY_TOTAL_DOWNLOAD = "total_download"
    private const val KEY_TOTAL_UPLOAD = "total_upload"
    private const val KEY_MUX_ENABLED = "mux_enabled"
    private const val KEY_XHTTP_MODE = "xhttp_mode"
    private const val KEY_XHTTP_DOMAIN = "xhttp_domain"
    private const val KEY_XHTTP_PORT = "xhttp_port"
    private const val KEY_XHTTP_PATH = "xhttp_path"
    private const val KEY_XHTTP_SNI = "xhttp_sni"
    /**
     * encrypted_config_cache is written both by its accessor and by commitServerConfig.
     */
    private const val KEY_ENCRYPTED_CONFIG_CACHE = "encrypted_config_cache"
    private const val KEY_HEV_DIAGNOSTIC_PROFILE = "hev_diagnostic_profile"
    private const val KEY_SUBMARINE_POST_INTERVAL_MS = "submarine_post_interval_ms"
    private const val KEY_SUBMARINE_XUDP_CONCURRENCY = "submarine_xudp_concurrency"
    /**
     * Keys for the bunker settings declared just below.
     */
    private const val KEY_BUNKER_ENABLED = "bunker_enabled"
    private const val KEY_BUNKER_VK_LINK = "bunker_vk_link"
    private const val KEY_BUNKER_PEER_ADDR = "bunker_peer_addr"
    private const val KEY_BUNKER_STREAMS = "bunker_streams"
    var bunkerEnabled: Boolean
        get() = prefs.getBoolean(KEY_BUNKER_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_BUNKER_ENABLED, value).apply() }
    var bunkerVkLink: String
        get() = prefs.getString(KEY_BUNKER_VK_LINK, "https://vk.com/call/join/CALL_ID_PLACEHOLDER") ?: ""
        set(value) { prefs.edit().putString(KEY_BUNKER_VK_LINK, value).apply() }
    /**
     * Stored as a single "host:port" string; nothing here splits or checks it.
     */
    var bunkerPeerAddr: String
        get() = prefs.getString(KEY_BUNKER_PEER_ADDR, "203.0.113.20:56000") ?: "203.0.113.20:56000"
        set(value) { prefs.edit().putString(KEY_BUNKER_PEER_ADDR, value).apply() }
    /**
     * Reads 10 when unset; written values are stored without range checks.
     */
    var bunkerStreams: Int
        get() = prefs.getInt(KEY_BUNKER_STREAMS, 10)
        set(value) { prefs.edit().putInt(KEY_BUNKER_STREAMS, value).apply() }

    // Bunker transport mode (default "normal") and platform (default "vk").
    var bunkerTransportMode: String
        get() = prefs.getString("bunker_transport_mode", "normal") ?: "normal"
        set(value) { prefs.edit().putString("bunker_transport_mode", value).apply() }
    /**
     * Reads "vk" when unset, as the comment above states; any other string is stored as given.
     */
    var bunkerPlatform: String
        get() = prefs.getString("bunker_platform", "vk") ?: "vk"
        set(value) { prefs.edit().putString("bunker_platform", value).apply() }

    // SFU room id + hex encryption key; empty until set.
    var sfuRoomId: String
        get() = prefs.getString("sfu_room_id", "") ?: ""
        set(value) { prefs.edit().putString("sfu_room_id", value).apply() }

    /**
     * Plain string with no hex or length check; it reads "" until set.
     */
    var sfuKeyHex: String
        get() = prefs.getString("sfu_key_hex", "") ?: ""
        set(value) { prefs.edit().putString("sfu_key_hex", value).apply() }

    /**
     * Reads "" until a token is stored.
     */
    var bunkerVkToken: String
        get() = prefs.getString("bunker_vk_token", "") ?: ""
        set(value) { prefs.edit().putString("bunker_vk_token", value).apply() }

    var bunkerVkAuthSuggested: Boolean
        get() = prefs.getBoolean("bunker_vk_auth_suggested", false)
        set(value) { prefs.edit().putBoolean("bunker_vk_auth_suggested", value).apply() }

    /**
     * Kept alongside selectedServerIndex; neither setter updates the other.
     */
    var selectedServerUid: String
        get() = prefs.getString("selected_server_uid", "") ?: ""
        set(value) { prefs.edit().putString("selected_server_uid", value).apply() }

    /**
     * commitServerConfig writes this from snapshot.appServersJson.
     */
    var allServersJson: String
        get() = prefs.getString("all_servers_json", "") ?: ""
        set(value) { prefs.edit().putString("all_servers_json", value).apply() }

    /**
     * commitServerConfig writes this from snapshot.submarineServersJson.
     */
    var submarineServersJson: String
        get() = prefs.getString("submarine_servers_json", "") ?: ""
        set(value) { prefs.edit().putString("submarine_servers_json", value).apply() }

    /**
     * Persists every section of an accepted remote config from its snapshot
     * in a single synchronous [android.content.SharedPreferences.Editor.commit].
     */
    @Synchronized
    fun commitServerConfig(encrypted: String, accepted: AcceptedConfig): Boolean {
        // Every value comes from the accepted snapshot, with the xhttp fields falling back to
        // defaults when snapshot.xhttp is null.
        val s = accepted.snapshot
        // Every put below is collected on one editor, so the single commit at the end writes the
        // whole batch or reports failure for all of it.
        val editor = prefs.edit()
            .putString("all_servers_json", s.appServersJson)
            .putString("submarine_servers_json", s.submarineServersJson)
            .putString("autoselect_cascade_json", s.autoselectCascadeJson)
            .putString("submarine_obfs_json", s.submarineObfsJson)
            .putString("submarine_pin_ip", s.submarinePinIp)
            .putString("submarine_pin_host", s.submarinePinHost)
            .putStringSet("wl_apps", s.whitelistApps)
            .putStringSet("wl_domains", s.whitelistDomains)
            .putString(KEY_API_EDGE_JSON, s.apiEdgeJson)
            // XHTTP settings; a missing section writes empty values and the default port 443.
            .putString(KEY_XHTTP_DOMAIN, s.xhttp?.domain ?: "")
            .putInt(KEY_XHTTP_PORT, s.xhttp?.port ?: 443)
            .putString(KEY_XHTTP_PATH, s.xhttp?.path ?: "")
            .putString(KEY_XHTTP_SNI, s.xhttp?.sni ?: "")
            // Provenance of the accepted config.
            .putString("config_source", accepted.source)
            .putString("config_route", accepted.route)
            .putLong("config_accepted_at", accepted.acceptedAt)
        // Subscription configs keep their json; everything else caches the encrypted body.
        if (accepted.source == "subscription") {
            // For the "subscription" source only the json is written, and any earlier
            // encrypted_config_cache value is left as it was.
            editor.putString("subscription_config_json", s.json)
        } else {
            // Every other source caches the encrypted body instead, leaving
            // subscription_config_json untouched.
            editor.putString(KEY_ENCRYPTED_CONFIG_CACHE, encrypted)
        }
        // One-shot seed of the whitelist on/off flag.
        if (!prefs.getBoolean("wl_seeded", false) && s.whitelistEnabledDefault != null) {
            // Only the first non-null default is ever used. For example, a first config with false
            // writes wl_enabled=false and wl_seeded=true, and a later config with true changes
            // nothing. A null default seeds nothing and leaves the choice to a later config.
            editor.putBoolean("wl_enabled", s.whitelistEnabledDefault)
                .putBoolean("wl_seeded", true)
        }
        // commit blocks and returns false if the write failed. @Synchronized serializes calls to
        // this method on the object's monitor, but the plain setters above do not take that lock.
        return editor.commit()
    }

    /** The raw `api_edge` section of the last accepted config, written by
     *  [commitServerConfig]. "" when the accepted config has none. */
    val apiEdgeSectionJson: String
        get() = prefs.getString(KEY_API_EDGE_JSON, "") ?: ""

    /** Persisted api-edge failure backoff ledger (JSON). "" = no state. */
    var apiEdgeBackoffJson: String
        get() = prefs.getString(KEY_API_EDGE_BACKOFF, "") ?: ""
        set(value) {
            // Synchronous commit, unlike the other setters.
            prefs.edit().putString(KEY_API_EDGE_BACKOFF, value).commit()
        }

    /** Accepted-at time of the last committed config (0 = never). */
    val configAcceptedAt: Long
        get() = prefs.getLong("config_accepted_at", 0L)

    /** Timestamp of the last failed periodic config sync. */
    var configPeriodicFailAt: Long
        get() = prefs.getLong("config_periodic_fail_at", 0L)
        set(value) { prefs.edit().putLong("config_periodic_fail_at", value).apply() }

    // User-saved auto-select server pool plus an explicit customization flag.
    var userAutoselectServers: String
        get() = prefs.getString("user_autoselect_servers", "") ?: ""
        set(value) { prefs.edit().putString("user_autoselect_servers", value).apply() }
    /**
     * The user-chosen pool and this flag are separate keys, so a caller must set both to record a
     * customization.
     */
    var userAutoselectCustomized: Boolean
        get() = prefs.getBoolean("user_autoselect_customized", false)
        set(value) { prefs.edit().putBoolean("user_autoselect_customized", value).apply() }

    // Cached VK account.
    var vkAccountUserId: Int
        get() = prefs.getInt("vk_account_user_id", 0)
        set(value) { prefs.edit().putInt("vk_account_user_id", value).apply() }
    /**
     * Reads "" when no account name is cached; vkAccountUserId reads 0 in that case.
     */
    var vkAccountName: String
        get() = prefs.getString("vk_account_name", "") ?: ""
        set(value) { prefs.edit().putString("vk_account_name", value).apply() }

    // Cached Google account.
    var googleAccountUserId: Int
        get() = prefs.getInt("google_account_user_id", 0)
        set(value) { prefs.edit().putInt("google_account_user_id", value).apply() }
    /**
     * Reads "" when no account name is cached; googleAccountUserId reads 0 in that case.
     */
    var googleAccountName: String
        get() = prefs.getString("google_account_name", "") ?: ""
        set(value) { prefs.edit().putString("google_account_name", value).apply() }

    /**
     * Raw JSON string; it reads "" when the inbox is empty or has never been loaded.
     */
    var inboxJson: String
        get() = prefs.getString("inbox_json", "") ?: ""
        set(value) { prefs.edit().putString("inbox_json", value).apply() }

    /**
     * Stored as a single string, so a caller must rewrite the whole queue to change one entry.
     */
    var inboxAckQueue: String
        get() = prefs.getString("inbox_ack_queue", "") ?: ""
        set(value) { prefs.edit().putString("inbox_ack_queue", value).apply() }

    /**
     * Reads the current total and writes back the sum through the property setter. For example, a
     * stored 1000 plus 500 bytes stores 1500.
     */
    fun addToTotalDownload(bytes: Long) {
        totalDownload = totalDownload + bytes
    }

    /**
     * Same read-then-write as addToTotalDownload, applied to total_upload.
     */
    fun addToTotalUpload(bytes: Long) {
        totalUpload = totalUpload + bytes
    }

    /**
     * Issues two separate apply calls, one per counter, each through its property setter.
     */
    fun resetStats() {
        totalDownload = 0L
        totalUpload = 0L
    }

    /**
     * Keys for apiEdgeSectionJson and apiEdgeBackoffJson. A const val inside an object is valid
     * wherever it is declared, so these can sit after the accessors that use them.
     */
    private const val KEY_API_EDGE_JSON = "api_edge_json"
    private const val KEY_API_EDGE_BACKOFF = "api_edge_backoff"
}
