package com.soltanex

import java.net.URI

/** Where the encrypted server config is fetched from, per tenant, in order. */
object ConfigSources {
    /** Object-storage host that keeps gzip-stored copies of each tenant's config. */
    const val STORAGE_HOST = "storage.example"

    /**
     * "api" (the tenant's API host) first, as edge planning expects; then the tenant's edge
     * origins ("origin-1" ...); then "ys", the gzip-stored copy under the tenant's folder.
     */
    @JvmStatic
    fun forTenant(tenant: Tenant?): List<ConfigSource> {
        if (tenant == null) return emptyList()
        val api = ConfigSource("api", host(tenant.apiDirectHost) ?: return emptyList(), "")
        val origins = tenant.edgeOrigins.mapIndexedNotNull { i, origin ->
            host(origin)?.let { ConfigSource("origin-${i + 1}", it, URI(origin).rawPath.orEmpty().trimEnd('/')) }
        }
        return listOf(api) + origins + ConfigSource("ys", STORAGE_HOST, "/${tenant.id}")
    }

    /** A body stored gzip-compressed (served without Content-Encoding) is unpacked; others pass unchanged. */
    @JvmStatic
    fun unwrapStoredGzip(response: ProtectedApiResponse): ProtectedApiResponse {
        val body = response.body
        if (body.size < 2 || body[0] != 0x1f.toByte() || body[1] != 0x8b.toByte()) return response
        return response.copy(body = HttpWire.gunzip(body, ProtectedApiPolicy.MAX_RESPONSE_BYTES))
    }

    /** Only the primary source (the API host or its CDN edges) may replace an accepted config; copies may not. */
    @JvmStatic
    fun mayReplaceAccepted(response: ProtectedApiResponse): Boolean =
        response.route.cdnEdge || response.route.label.substringAfter('-') == "api"

    private fun host(url: String): String? = runCatching { URI(url).host }.getOrNull()
}
