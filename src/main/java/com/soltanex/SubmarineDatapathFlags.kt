package com.soltanex

// Runtime datapath flags carried on a dual config. The nullable flags count as
// enabled when unset.
data class SubmarineDatapathFlags(
    val udpDownlinkPipe: Boolean? = null,
    val xudpDownlinkQueue: Boolean,
    val lanDiagBypass: Boolean,
    val tuningOverride: Boolean,
    val privateRouteBypass: Boolean? = null,
) {
    val privateRouteBypassEnabled: Boolean
        get() = privateRouteBypass ?: true

    val udpDownlinkPipeEnabled: Boolean
        get() = udpDownlinkPipe ?: true

    companion object {
        /**
         * OFF leaves the two nullable flags unset, so udpDownlinkPipeEnabled and
         * privateRouteBypassEnabled still read true.
         */
        val OFF = SubmarineDatapathFlags(
            udpDownlinkPipe = null,
            xudpDownlinkQueue = false,
            lanDiagBypass = false,
            tuningOverride = false,
            privateRouteBypass = null,
        )
    }
}
