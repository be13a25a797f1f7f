package com.soltanex

import org.json.JSONObject

/**
 * Pure contract for the cellular cascade: mobile tier before vpn tier, the
 * VLESS step ordered against the queue, and a 30-second manual-override window.
 */
object CellularCascadeOrder {
    /**
     * A tap at exactly 30_000 ms is still fresh; tapAtMs of 0 or a tap later than now is not.
     */
    const val MANUAL_TAP_WINDOW_MS = 30_000L

    enum class Tier(val marker: String) { MOBILE("x5"), VPN("vpn") }
    enum class Step(val marker: String) { VLESS("vless"), QUEUE("queue") }

    /**
     * Off wifi the VLESS step runs before the queue; on wifi it runs after.
     */
    @JvmStatic
    fun steps(onWifi: Boolean): List<Step> =
        if (onWifi) listOf(Step.QUEUE, Step.VLESS) else listOf(Step.VLESS, Step.QUEUE)

    /** vless leads only off-wifi, with no pinned pick and at least one row. */
    @JvmStatic
    fun vlessLeads(onWifi: Boolean, pinLeadsQueue: Boolean, vlessEligible: Int): Boolean =
        !onWifi && !pinLeadsQueue && vlessEligible > 0

    /** Type x5 → mobile, everything else → vpn. */
    @JvmStatic
    fun tierOf(server: JSONObject): Tier =
        if (AutoTypedXhttpCandidates.typeOf(server) == "x5") Tier.MOBILE else Tier.VPN

    /** `null` = untiered single pass over the order (cellular tiering off). */
    @JvmStatic
    fun passes(tiered: Boolean): List<Tier?> =
        if (tiered) listOf(Tier.MOBILE, Tier.VPN) else listOf(null)

    /**
     * A null pass is the untiered pass and admits every server.
     */
    @JvmStatic
    fun admits(pass: Tier?, server: JSONObject): Boolean =
        pass == null || tierOf(server) == pass

    /**
     * Mobile here means the uid is in mobileUids, not the profile's type; a null pass admits all.
     */
    @JvmStatic
    fun admitsTyped(pass: Tier?, profile: TypedXhttpProfile, mobileUids: Set<String>): Boolean =
        pass == null || (profile.uid in mobileUids) == (pass == Tier.MOBILE)

    /**
     * Cellular offer gate: mobile candidates are offered on cellular only while
     * gigabytes are left. Non-mobile rows always pass.
     */
    @JvmStatic
    fun offered(server: JSONObject, cellular: Boolean, gigabytesLeft: Boolean): Boolean =
        !cellular || gigabytesLeft || tierOf(server) != Tier.MOBILE

    /** The dial is the route's dial from DirectEndpointPolicy, or absent. */
    @JvmStatic
    fun typedDial(profile: TypedXhttpProfile): String? =
        DirectEndpointPolicy.appServer("xhttp", profile.host, profile.sni, profile.port, profile.ip)
            .routeOrNull()?.dial

    /**
     * A missing port defaults to 443, and 0, negative or above 65535 also fall back to 443; an
     * empty ip becomes null.
     */
    @JvmStatic
    fun realityDial(server: JSONObject): String? {
        val port = server.optInt("port", 443)
        return DirectEndpointPolicy.appServer(
            "reality", server.optString("host"), server.optString("sni"),
            if (port in 1..65535) port else 443, server.optString("ip").ifEmpty { null },
        ).routeOrNull()?.dial
    }

    /**
     * Uses the same clamped port as realityDial, so the endpoint and its dial agree; null when no
     * route exists.
     */
    @JvmStatic
    fun realityEndpoint(server: JSONObject): VlessReachWave.Endpoint? {
        val port = server.optInt("port", 443)
        return realityDial(server)?.let { VlessReachWave.Endpoint(it, if (port in 1..65535) port else 443) }
    }

    /**
     * The profile's port is passed on without the 1..65535 check done for reality servers.
     */
    @JvmStatic
    fun typedEndpoint(profile: TypedXhttpProfile): VlessReachWave.Endpoint? =
        typedDial(profile)?.let { VlessReachWave.Endpoint(it, profile.port) }

    /** Is the last tap still inside the 30-second manual-override window? */
    @JvmStatic
    fun tapFresh(tapAtMs: Long, nowMs: Long): Boolean =
        tapAtMs > 0L && nowMs - tapAtMs in 0..MANUAL_TAP_WINDOW_MS

    /**
     * order=x5>vpn>boats is a fixed literal, not built from the arguments.
     */
    @JvmStatic
    fun orderMarker(episode: Long, lead: Step, vlessEligible: Int, queued: Int, reason: String): String =
        "CASCADE_TIER_ORDER tier=cell generation=$episode lead=${lead.marker}" +
            " vless_eligible=$vlessEligible queued=$queued order=x5>vpn>boats reason=$reason"

    @JvmStatic
    fun staleMarker(episode: Long, current: Long, reason: String): String =
        "CASCADE_TIER_ORDER tier=cell generation=$episode lead=none current=$current reason=stale_$reason"

    @JvmStatic
    fun vlessExhaustedMarker(episode: Long): String =
        "CASCADE_TIER_ORDER tier=cell generation=$episode lead=queue reason=vless_exhausted"

    @JvmStatic
    fun pausedMarker(episode: Long, key: String): String =
        "CASCADE_TIER_ORDER tier=cell generation=$episode lead=none key=$key reason=physical_hold"

    @JvmStatic
    fun noDialMarker(uid: String): String = "AUTO_VLESS_EXCLUDED uid=$uid reason=no_numeric_dial"
    @JvmStatic
    fun excludedMarker(host: String, reason: String): String =
        "AUTO_VLESS_EXCLUDED key=reality:$host tier=x5 reason=$reason"
}
