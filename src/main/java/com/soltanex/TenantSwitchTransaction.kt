/*
 * A request stages an available tenant that is not active, and only while nothing is pending.
 * Recover finishes that stage by disabling auto-connect first, then activating and clearing it.
 */
package com.soltanex

/** Stages a tenant switch and completes the staged switch on recovery. */
class TenantSwitchTransaction(private val store: Store) {
    interface Store { val activeId: String?; val pendingId: String?; fun stage(id: String): Boolean; fun disableAutoConnect(id: String): Boolean; fun activateAndClear(id: String): Boolean }

    fun request(id: String): Boolean = known(id) != null && id != store.activeId && store.pendingId == null && store.stage(id)
    fun recover(): Boolean {
        // No pending stage counts as success. An unknown or unavailable pending id fails without
        // activating anything.
        val pending = store.pendingId ?: return true
        if (known(pending) == null || !store.disableAutoConnect(pending)) return false
        return store.activateAndClear(pending)
    }
    private fun known(id: String) = Tenant.all.firstOrNull { it.id == id && it.available }
}
