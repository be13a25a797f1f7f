package com.soltanex

import java.net.URI
import java.net.URLDecoder

/**
 * Routing rules for API and subscription calls. Edge routes dial a literal IP
 * but present the tenant's SNI.
 */
object TenantRouting {
    fun stages(tenant: Tenant?, path: String = ""): List<List<ProtectedApiRoute>> {
        if (tenant == null) return emptyList()
        val subPath = path.startsWith("/sub2/") || path.startsWith("/sub3/")
        val host = if (subPath) tenant.subHostName else URI(tenant.apiDirectHost).host
        return listOf(listOf(ProtectedApiRoute(tenant.id, host!!, host, true)))
    }

    /** The first route of the first stage, or null. */
    fun directRoute(tenant: Tenant?, path: String = ""): ProtectedApiRoute? =
        stages(tenant, path).firstOrNull()?.firstOrNull()

    /** The front route, or null (api calls only). */
    fun frontRoute(tenant: Tenant?, path: String = ""): ProtectedApiRoute? {
        val t = tenant ?: return null
        val url = t.apiFrontHost ?: return null
        if (path.startsWith("/sub2/") || path.startsWith("/sub3/")) return null
        val host = URI(url).host ?: return null
        return ProtectedApiRoute("front-" + t.id, host, host, true, false, true)
    }

    fun edgeRoutes(edge: TenantApiEdge, labelPrefix: String = ""): List<ProtectedApiRoute> =
        edge.ips.mapIndexed { i, ip -> ProtectedApiRoute(labelPrefix + "edge-" + ('a' + i), ip, edge.sni, false, true) }

    /**
     * One route per stage: the edge matching [stickyIp] first (if any), then
     * [direct], then the remaining edges.
     */
    fun primaryStages(
        direct: ProtectedApiRoute,
        edges: List<ProtectedApiRoute>,
        stickyIp: String?,
    ): List<List<ProtectedApiRoute>> {
        val sticky = edges.firstOrNull { it.dialHost == stickyIp }
        val ordered = if (sticky == null) listOf(direct) + edges else listOf(sticky, direct) + edges.filter { it != sticky }
        return ordered.map { listOf(it) }
    }

    fun preferencesName(tenant: Tenant?): String = "hermes_${tenant?.id ?: "unselected"}_prefs"

    /**
     * A tenant deep link (scheme hermes or vpnr) such as hermes://start/<marker> or
     * vpnr://tenant/<marker>, or one carrying the marker as ?source= or ?tenant=.
     */
    fun fromLink(value: String?): Tenant? = runCatching {
        val uri = URI(value ?: return null)
        if (uri.scheme !in setOf("hermes", "vpnr")) return null
        val query = (uri.rawQuery ?: "").split('&')
            .mapNotNull { pair ->
                val parts = pair.split('=', limit = 2)
                if (parts.size == 2) parts[0] to URLDecoder.decode(parts[1], "UTF-8") else null
            }.toMap()
        val marker = query["source"]
            ?: query["tenant"]
            ?: uri.host.takeIf { it in setOf("start", "tenant") }?.let { uri.path?.trim('/') }
        val m = marker?.lowercase()
        Tenant.all.firstOrNull { it.available && it.sourceMarker == m }
    }.getOrNull()
}
