/*
 * Decides how each app transport reaches its server, always dialling a numeric IPv4 address while
 * carrying a separate TLS name and Host header. The appServer and rootXhttp builders check the
 * dial address, then the TLS identity, then the port, and return either a Dial holding a Route or
 * a Refused naming the first check that failed. The marker helpers turn these decisions into
 * one-line log records that all end in dns=0. canaryTargets gathers the numeric addresses worth
 * probing.
 */
package com.soltanex

/**
 * App-side direct transports. App servers are numeric-IP-only: config
 * host/SNI may remain for headers/TLS, but the dial target is always a
 * numeric IPv4 address, so no DNS lookup is needed.
 */
object DirectEndpointPolicy {
    const val VPNR_ORIGIN_IP = "203.0.113.10"
    const val SUB_TLS_HOST = "sub.service.example"

    private val IPV4 = Regex(
        "^(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)" +
            "(?:\\.(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$",
    )

    @JvmStatic
    fun isNumericIpv4(value: String?): Boolean = value != null && IPV4.matches(value)

    @JvmStatic
    fun appServer(
        transport: String,
        host: String?,
        sni: String?,
        port: Int,
        ip: String? = null,
    ): Decision {
        val dial = ip.takeIf { isNumericIpv4(it) }
            ?: host.takeIf { isNumericIpv4(it) }
            ?: return Decision.Refused(transport, Refusal.NO_NUMERIC_DIAL)
        // Repeats the ip check so the route reports "ip" only when ip itself was numeric and was
        // therefore the one used.
        val dialSource = if (ip.takeIf { isNumericIpv4(it) } != null) "ip" else "host"
        val tls = sni?.takeIf { it.isNotBlank() }
            ?: host?.takeIf { it.isNotBlank() && !isNumericIpv4(it) }
            ?: return Decision.Refused(transport, Refusal.NO_TLS_IDENTITY)
        // The port is checked last, so a missing dial address or TLS name is reported ahead of a
        // bad port.
        if (port !in 1..65535) return Decision.Refused(transport, Refusal.INVALID_PORT)
        return Decision.Dial(
            Route(
                transport = transport,
                dial = dial,
                tls = tls,
                port = port,
                hostHeader = tls,
                dialSource = dialSource,
            ),
        )
    }

    /**
     * Fixed-arity overload for Java callers, which cannot omit Kotlin default arguments.
     */
    @JvmStatic
    fun appServer(transport: String, host: String?, sni: String?, port: Int): Decision =
        appServer(transport, host, sni, port, null)

    @JvmStatic
    fun hysteria(host: String?, sni: String?, port: Int): Decision = hysteria(host, sni, port, null)

    @JvmStatic
    fun hysteria(host: String?, sni: String?, port: Int, ip: String?): Decision =
        appServer("hysteria2", host, sni, port, ip)

    @JvmStatic
    fun rootXhttp(ip: String?, domain: String?, sni: String?, port: Int): Decision {
        // Only ip can supply the dial address here and only sni the TLS name; domain affects just
        // the Host header, which falls back to the TLS name when domain is blank.
        if (!isNumericIpv4(ip)) return Decision.Refused("xhttp", Refusal.NO_NUMERIC_DIAL)
        val tls = sni?.takeIf { it.isNotBlank() }
            ?: return Decision.Refused("xhttp", Refusal.NO_TLS_IDENTITY)
        if (port !in 1..65535) return Decision.Refused("xhttp", Refusal.INVALID_PORT)
        return Decision.Dial(
            Route(
                transport = "xhttp",
                dial = ip!!,
                tls = tls,
                port = port,
                hostHeader = domain?.takeIf { it.isNotBlank() } ?: tls,
                dialSource = "ip",
            ),
        )
    }

    /**
     * Eligible when both dual addresses are numeric or the forced one is; a numeric upload with a
     * null download and no forced IP gives false.
     */
    @JvmStatic
    fun submarineAutoEligible(
        dualUploadIp: String?,
        dualDownloadIp: String?,
        forcedIp: String?,
    ): Boolean = (isNumericIpv4(dualUploadIp) && isNumericIpv4(dualDownloadIp)) ||
        isNumericIpv4(forcedIp)

    @JvmStatic
    fun submarineAutoEligible(snapshot: SubmarineRuntimeSnapshot): Boolean {
        // Profiles other than Dual give null dual addresses, so only forcedIp can make them
        // eligible.
        val dual = snapshot.profile as? SubmarineRuntimeProfile.Dual
        return submarineAutoEligible(
            dualUploadIp = dual?.config?.upload?.ip,
            dualDownloadIp = dual?.config?.download?.ip,
            forcedIp = snapshot.forcedIp,
        )
    }

    @JvmStatic
    fun submarineRefusalMarker(): String =
        refusalMarker("submarine", Refusal.NO_NUMERIC_DIAL)

    /**
     * Fixed route, so hostHeader takes the TLS name and dialSource takes its default "host".
     */
    @JvmStatic
    fun apiSubRoute(): Route = Route(
        transport = "api-sub",
        dial = VPNR_ORIGIN_IP,
        tls = SUB_TLS_HOST,
        port = 443,
    )

    @JvmStatic
    fun endpointMarker(route: Route): String =
        "ENDPOINT_ROUTE transport=${route.transport} dial=${route.dial} " +
            "tls=${route.tls} port=${route.port} host=${route.hostHeader} " +
            "src=${route.dialSource} dns=0"

    /**
     * The reason is printed lowercased, for example no_tls_identity.
     */
    @JvmStatic
    fun refusalMarker(transport: String, reason: Refusal): String =
        "ENDPOINT_ROUTE transport=$transport dial=none " +
            "reason=${reason.name.lowercase()} dns=0"

    @JvmStatic
    fun marker(decision: Decision): String = when (decision) {
        is Decision.Dial -> endpointMarker(decision.route)
        is Decision.Refused -> refusalMarker(decision.transport, decision.reason)
    }

    @JvmStatic
    fun apiRouteMarker(label: String, dial: String, tls: String): String =
        "API_ROUTE label=$label dial=$dial tls=$tls dns=0"

    @JvmStatic
    fun canaryTargets(appServerHosts: List<String>, xhttpIp: String?): List<String> =
        buildList {
            // The origin address always comes first; distinct keeps first occurrences, so a
            // repeated address appears once.
            add(VPNR_ORIGIN_IP)
            appServerHosts.filter(::isNumericIpv4).forEach(::add)
            xhttpIp?.takeIf(::isNumericIpv4)?.let(::add)
        }.distinct()

    enum class Refusal { NO_NUMERIC_DIAL, NO_TLS_IDENTITY, INVALID_PORT }

    data class Route(
        val transport: String,
        val dial: String,
        val tls: String,
        val port: Int,
        val hostHeader: String = tls,
        val dialSource: String = "host",
    )

    sealed class Decision {
        data class Dial(val route: Route) : Decision()
        data class Refused(
            val transport: String,
            val reason: Refusal,
        ) : Decision()

        /**
         * Returns null for Refused, so callers can skip the when-branching.
         */
        fun routeOrNull(): Route? = (this as? Dial)?.route
    }
}
