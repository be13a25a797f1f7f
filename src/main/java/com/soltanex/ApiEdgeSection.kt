package com.soltanex

/** Parsed config-delivered "api_edge" section. */
data class ApiEdgeSection(
    val on: Boolean,
    val tenants: Map<String, TenantApiEdge?>,
)
