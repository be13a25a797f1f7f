/*
 * Lazily builds one ConfigRepository for the whole process using double-checked locking, and wires
 * its cache store and subscription source to PrefsManager. current() reads the accepted config and
 * never creates the repository.
 */
package com.soltanex

import android.content.Context

/**
 * Process-wide `ConfigRepository`. The first call creates it; later callers
 * reuse the existing instance.
 */
object ConfigRepositoryProvider {
    /**
     * Volatile so that a thread on the unlocked fast path sees a fully published instance.
     */
    @Volatile private var repository: ConfigRepository? = null
    private val lock = Any()

    fun get(context: Context, hwid: String): ConfigRepository {
        repository?.let { return it }
        synchronized(lock) {
            // Rechecked under the lock so that two racing first callers don't both build a
            // repository.
            repository?.let { return it }
            // Runs before PrefsManager is read by the store and the subscription lambda.
            PrefsManager.init(context.applicationContext)
            VpnLogger.i(ApiIdentityMarker.line("config2", hwid))
            val created = ConfigRepository(
                client = TenantApi.configClient(context.applicationContext),
                hwid = hwid,
                store = object : ConfigStore {
                    override fun readEncrypted(): String = PrefsManager.encryptedConfigCache
                    override fun commit(encrypted: String, accepted: AcceptedConfig): Boolean =
                        PrefsManager.commitServerConfig(encrypted, accepted)
                },
                configPath = "/hermes_config2.enc",
                subscriptionJson = {
                    if (PrefsManager.isLinked &&
                        TenantSubscription.acceptsUrl(TenantManager.current(context), PrefsManager.subscriptionUrl)
                    ) {
                        // Used only when the device is linked and the current tenant accepts the
                        // saved subscription URL.
                        PrefsManager.subscriptionConfigJson
                    } else {
                        ""
                    }
                },
                tunnelClient = TenantApi.configTunnelClient(context.applicationContext),
            )
            repository = created
            return created
        }
    }

    /**
     * Null until get() has run.
     */
    fun current(): AcceptedConfig? = repository?.current
}
