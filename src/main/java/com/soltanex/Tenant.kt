package com.soltanex

/**
 * A white-label tenant.
 *
 * @property id stable lowercase identifier, matched by [Companion.resolve].
 * @property displayName user-facing brand name.
 * @property apiDirectHost tenant API base URL (no trailing slash).
 * @property apiFrontHost optional API gateway front. Null when not applicable.
 * @property subHost primary subscription host.
 * @property updateHosts update hosts in order.
 * @property edgeOrigins edge origins of the tenant.
 * @property telegramBot Telegram bot username.
 * @property sourceMarker source marker, also matched by [Companion.resolve].
 * @property tagline short brand line.
 * @property available false for tenants that are not offered yet; resolving one falls back to
 *   [Companion.hermes].
 * @property subHostAliases extra subscription hosts treated as this tenant's.
 */
data class Tenant(
    val id: String,
    val displayName: String,
    val apiDirectHost: String,
    val apiFrontHost: String? = null,
    val subHost: String,
    val updateHosts: List<String>,
    val edgeOrigins: List<String>,
    val telegramBot: String,
    val sourceMarker: String,
    val tagline: String = "",
    val available: Boolean = true,
    val subHostAliases: Set<String> = emptySet(),
    /** Tenant API supports link-code sign-in. */
    val supportsLinkCode: Boolean = false,
) {
    /** Bare subscription host — no scheme, no path. */
    val subHostName: String
        get() = subHost.removePrefix("https://").removePrefix("http://").substringBefore('/')

    /** OAuth start URL on the direct API host. */
    fun oauthStartUrl(provider: String, hwid: String, state: String = ""): String =
        "$apiDirectHost/auth/${java.net.URLEncoder.encode(provider, "UTF-8")}/app" +
            "?hwid=${java.net.URLEncoder.encode(hwid, "UTF-8")}" +
            if (state.isNotEmpty()) "&state=${java.net.URLEncoder.encode(state, "UTF-8")}" else ""

    /**
     * Always false for every tenant, whatever its fields.
     */
    val allowsLegacyBunker: Boolean get() = false

    /**
     * Always false for every tenant, whatever its fields.
     */
    val servesLegacyVpnServers: Boolean get() = false

    companion object {
        /**
         * This is the fallback for resolve, so it must stay available; otherwise resolve can
         * return an unavailable tenant.
         */
        val hermes = Tenant(
            id = "hermes",
            displayName = "Northwind",
            apiDirectHost = "https://api.northwind.example",
            apiFrontHost = "https://front.northwind.example",
            subHost = "https://sub.northwind-mirror.example",
            updateHosts = listOf(
                "https://northwind-mirror.example",
                "https://sub.northwind-mirror.example",
                "https://cdn.northwind-updates.example/update",
            ),
            edgeOrigins = listOf("https://northwind-mirror.example", "https://sub.northwind-mirror.example"),
            telegramBot = "northwind_vpn_bot",
            sourceMarker = "hermes",
            tagline = "Быстрый VPN без блокировок",
            supportsLinkCode = true,
        )

        val marmelade = Tenant(
            id = "marmelade",
            displayName = "Bluefield",
            apiDirectHost = "https://vpn.bluefield.example",
            subHost = "https://sub.bluefield.example",
            updateHosts = listOf(
                "https://sub.bluefield.example",
                "https://vpn.bluefield.example",
            ),
            edgeOrigins = listOf("https://sub.bluefield.example"),
            telegramBot = "bluefield_vpn_bot",
            sourceMarker = "marmelade",
            tagline = "Стабильный доступ, свои серверы",
            supportsLinkCode = true,
        )

        /**
         * Its subscription host differs from the sub host listed in subHostAliases, so both count
         * as this tenant's.
         */
        val krepost = Tenant(
            id = "krepost",
            displayName = "Stonegate",
            apiDirectHost = "https://stonegate.example",
            apiFrontHost = "https://front.stonegate.example",
            subHost = "https://vpn.stonegate.example",
            updateHosts = listOf("https://stonegate.example", "https://sub.stonegate.example"),
            edgeOrigins = listOf("https://stonegate.example"),
            telegramBot = "stonegate_vpn_bot",
            sourceMarker = "krepost",
            tagline = "Свои серверы, отдельный вход",
            available = true,
            subHostAliases = setOf("sub.stonegate.example"),
            supportsLinkCode = true,
        )

        /**
         * A tenant missing from this list can never be resolved, and list order decides which
         * match wins.
         */
        val all: List<Tenant> = listOf(hermes, marmelade, krepost)

        /** Resolve a persisted id; unknown / unavailable ids fall back to [hermes]. */
        fun resolve(id: String?): Tenant {
            // A null id gives a null key, which matches no tenant and falls back to hermes.
            val key = id?.lowercase()
            // Either the id or the source marker may match; on a clash the first tenant in all
            // wins.
            val tenant = all.firstOrNull { it.id == key || it.sourceMarker == key }
            // A known but unavailable tenant also falls back to hermes.
            return if (tenant?.available == true) tenant else hermes
        }
    }
}
