package com.soltanex

/** Owns API egress-mode policy. */
object ApiNetworkModePolicy {
    data class VpnEvidence @JvmOverloads constructor(
        val vpnNetworkPresent: Boolean,
        val ownsVpnNetwork: Boolean?,
        val ownTunEstablished: Boolean,
        /** When false, classification never infers NO_VPN. */
        val scanComplete: Boolean = true,
    )

    const val ORIGIN_TLS_HOST = "origin.example"

    @JvmStatic
    fun classify(evidence: VpnEvidence): ApiNetworkMode =
        when {
            // Confirmed ownership is checked before scan completeness, so an incomplete scan still
            // yields OWN_VPN when our VPN network is seen.
            evidence.vpnNetworkPresent && evidence.ownsVpnNetwork == true -> ApiNetworkMode.OWN_VPN
            // An incomplete scan or unknown ownership is treated as a foreign VPN, never as NO_VPN.
            !evidence.scanComplete -> ApiNetworkMode.FOREIGN_VPN
            // Reached only after a complete scan, so NO_VPN needs a finished scan and no VPN
            // network.
            !evidence.vpnNetworkPresent -> ApiNetworkMode.NO_VPN
            evidence.ownsVpnNetwork == false -> ApiNetworkMode.FOREIGN_VPN
            // Ownership is unknown (null) here, so an established own tunnel decides OWN_VPN.
            evidence.ownTunEstablished -> ApiNetworkMode.OWN_VPN
            else -> ApiNetworkMode.FOREIGN_VPN
        }

    /** Only a foreign VPN uses the default route; every other mode binds the physical network. */
    @JvmStatic
    fun routeMode(mode: ApiNetworkMode): ApiRouteMode =
        if (mode == ApiNetworkMode.FOREIGN_VPN) ApiRouteMode.DEFAULT_ROUTE else ApiRouteMode.PHYSICAL_BIND

    @JvmStatic
    fun requiresProtect(mode: ApiNetworkMode): Boolean = mode == ApiNetworkMode.OWN_VPN

    @JvmStatic
    fun usesPhysicalHandle(mode: ApiNetworkMode): Boolean =
        routeMode(mode) == ApiRouteMode.PHYSICAL_BIND

    /** Under FOREIGN_VPN the first stage that dials the origin directly is moved to the front. */
    @JvmStatic
    fun orderStages(
        mode: ApiNetworkMode,
        stages: List<List<ProtectedApiRoute>>,
    ): List<List<ProtectedApiRoute>> {
        if (mode != ApiNetworkMode.FOREIGN_VPN || stages.size < 2) return stages
        val originStageIndex =
            stages.indexOfFirst { stage ->
                stage.any { route ->
                    route.tlsHost == ORIGIN_TLS_HOST && route.dialHost == DirectEndpointPolicy.VPNR_ORIGIN_IP
                }
            }
        // -1 (no origin stage) and 0 (already first) return the input unchanged. For [A, B, O, C]
        // the result is [O, A, B, C].
        if (originStageIndex <= 0) return stages
        return ArrayList<List<ProtectedApiRoute>>(stages.size).also { reordered ->
            reordered += stages[originStageIndex]
            stages.forEachIndexed { index, stage ->
                if (index != originStageIndex) reordered += stage
            }
        }
    }

    @JvmStatic
    fun marker(
        mode: ApiNetworkMode,
        routeMode: ApiRouteMode,
        routeLabel: String,
    ): String = "API_NETWORK_MODE mode=${mode.marker} route=${routeMode.marker} label=$routeLabel"
}
