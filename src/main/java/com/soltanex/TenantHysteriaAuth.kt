/*
 * Chooses the Hysteria2 credential. It first settles the auth mode, then takes the generic
 * credential, and for usable personal auth it swaps in the tenant-scoped password.
 */
package com.soltanex

/** Tenant-aware credential decision for Hysteria2. */
object TenantHysteriaAuth {
    fun credential(
        personalAuth: Boolean?,
        deviceUuid: String?,
        configuredPassword: String?,
        project: String? = null,
        route: String? = null,
    ): HysteriaAuthPolicy.Credential {
        // Without an explicit mode, a configured password means shared (non-personal) auth.
        val effectiveAuth = if (personalAuth == null && !configuredPassword.isNullOrEmpty()) false else personalAuth
        val generic = HysteriaAuthPolicy.credential(
            personalAuth = effectiveAuth,
            deviceUuid = deviceUuid,
            configuredPassword = configuredPassword,
        )
        // Shared auth, an undecided mode, or an unusable credential is returned unchanged.
        if (effectiveAuth != true || !generic.usable) return generic
        // An unknown project or a non-canonical device UUID keeps the generic value.
        val scoped = TenantCredentials.hysteriaPersonalPassword(project, route, deviceUuid) ?: return generic
        return generic.copy(value = scoped)
    }
}
