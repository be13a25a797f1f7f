package com.soltanex

/** Set while a tenant switch tears the running project down; auto-connect wishes are not stored meanwhile. */
object TenantSwitchRuntime {
    @Volatile var inProgress: Boolean = false
}
