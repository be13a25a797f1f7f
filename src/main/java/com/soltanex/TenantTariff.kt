package com.soltanex

/** Per-tenant tariff. */
data class TenantTariff(
    val id: String,
    val title: String,
    val price: Int,
    val badge: String,
    val days: Int,
    val gb: Int,
)
