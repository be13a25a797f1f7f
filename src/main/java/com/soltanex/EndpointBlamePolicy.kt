package com.soltanex

/**
 * Endpoint-failure vs local-failure blame policy.
 *
 * Classifies a start-failure reason into an origin, decides whether the endpoint may be
 * blamed, and gates automatic candidate advancement on public-egress proof. Advancement is
 * allowed only when the failure is remote AND the current mode is auto AND public-egress
 * proof has passed.
 */
object EndpointBlamePolicy {
    /** Fragments marking a LOCAL readiness failure. */
    @JvmField
    val LOCAL_READINESS_FRAGMENTS = listOf(
        "socks_port_timeout", "socks_session_generation", "tun_not_established",
        "tun_establish", "audio_canary_tun_mtu", "hev_gate_", "native_protection",
        "jni_linkage", "no_tun",
    )

    /** Fragments marking an operator cancel / stale supersession. */
    @JvmField
    val CANCELLED_FRAGMENTS = listOf(
        "cancelled", "superseded", "torn_down", "interrupted",
        "teardown_pending", "stale_generation", "stale_token", "stale_episode",
    )

    /** Fragments marking an AUTHENTICATED remote rejection. */
    @JvmField
    val REMOTE_AUTH_FRAGMENTS = listOf(
        "auth_rejected", "auth_reject", "unauthorized", "403", "401",
    )

    /** Fragments marking a remote TLS/certificate failure. */
    @JvmField
    val REMOTE_TLS_FRAGMENTS = listOf(
        "tls_expired", "certificate has expired", "certificate_expired",
        "x509", "bad certificate", "tls_handshake",
    )

    /** Fragments marking a remote endpoint/handshake failure. */
    @JvmField
    val REMOTE_HANDSHAKE_FRAGMENTS = listOf(
        "handshake", "connection refused", "connection reset",
        "remote_timeout", "no route to host",
    )

    /** Classify a raw reason fragment into a [StartFailureOrigin]. Any reason that is a local
     * readiness marker stays local even if it also contains deeper remote keywords. */
    @JvmStatic
    fun classify(reason: String): StartFailureOrigin {
        // Lowercasing makes matching case-insensitive, so every fragment must be written in
        // lowercase to ever match.
        val r = reason.lowercase()
        // First match wins, in this order: cancelled, local readiness, auth, TLS, handshake. For
        // example "socks_port_timeout after connection refused" is LOCAL_READINESS, and "cancelled
        // during tun_establish" is CANCELLED.
        return when {
            CANCELLED_FRAGMENTS.any { r.contains(it) } -> StartFailureOrigin.CANCELLED
            LOCAL_READINESS_FRAGMENTS.any { r.contains(it) } -> StartFailureOrigin.LOCAL_READINESS
            // The fragments "403" and "401" are plain substrings, so they match anywhere in the
            // reason text.
            REMOTE_AUTH_FRAGMENTS.any { r.contains(it) } -> StartFailureOrigin.REMOTE_AUTH
            // TLS is checked before handshake because "tls_handshake" also contains "handshake";
            // reversing the order would turn TLS failures into REMOTE_HANDSHAKE.
            REMOTE_TLS_FRAGMENTS.any { r.contains(it) } -> StartFailureOrigin.REMOTE_TLS
            // Anything unmatched, including an empty reason, falls through to LOCAL_CORE.
            REMOTE_HANDSHAKE_FRAGMENTS.any { r.contains(it) } -> StartFailureOrigin.REMOTE_HANDSHAKE
            else -> StartFailureOrigin.LOCAL_CORE
        }
    }

    /** Map a typed native fault onto an origin. Any fault other than NONE, AUTH_REJECTED,
     * STALE or CANCELLED is treated as [StartFailureOrigin.LOCAL_READINESS]. */
    @JvmStatic
    fun classify(failure: NativeStartFailure): StartFailureOrigin = when (failure) {
        NativeStartFailure.AUTH_REJECTED -> StartFailureOrigin.REMOTE_AUTH
        NativeStartFailure.STALE, NativeStartFailure.CANCELLED -> StartFailureOrigin.CANCELLED
        // NONE still yields an origin, so callers that pass NONE get LOCAL_CORE rather than an
        // error.
        NativeStartFailure.NONE -> StartFailureOrigin.LOCAL_CORE
        else -> StartFailureOrigin.LOCAL_READINESS
    }

    /** True only when the origin indicts the endpoint. */
    @JvmStatic
    fun blamesEndpoint(origin: StartFailureOrigin): Boolean = origin.remote

    /** True ONLY when automatic candidate advancement is permitted: the failure is endpoint-
     * blamed AND the current mode is auto AND public-egress proof passed on the candidate. */
    @JvmStatic
    fun advancePermitted(origin: StartFailureOrigin, autoMode: Boolean, publicProven: Boolean): Boolean =
        origin.remote && autoMode && publicProven

    /** Whether the origin repairs the SAME candidate instead of advancing. */
    @JvmStatic
    fun repairsSameCandidate(origin: StartFailureOrigin): Boolean = origin.repairsSameCandidate

    /** `FAILURE_ORIGIN` marker string. */
    @JvmStatic
    fun marker(origin: StartFailureOrigin, reason: String, autoMode: Boolean, publicProven: Boolean): String =
        "FAILURE_ORIGIN origin=${origin.marker} reason=$reason blame=${if (blamesEndpoint(origin)) 1 else 0} " +
            "repair=${if (advancePermitted(origin, autoMode, publicProven)) "advance" else "same"} " +
            "mode=${if (autoMode) "auto" else "manual"} public=${if (publicProven) 1 else 0}"
}
