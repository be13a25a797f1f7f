/*
 * Turns a Dual runtime profile and a set of experiment switches into environment variable pairs.
 * Each flag is written as "1", and the two numeric settings are written as decimal text. The
 * require checks reject inconsistent switch combinations with IllegalArgumentException before any
 * key is written. A key is written only when its parent feature in the accepted config is on.
 */
package com.soltanex

object SubmarineProcessEnvironment {
    const val RESUME_KEY = "VPNR_DL_RESUME"
    const val RESUME_DIAGNOSTICS_KEY = "VPNR_DL_RESUME_DIAG"
    const val MBB_KEY = "VPNR_DL_MBB"
    const val MBB_WINDOW_KEY = "VPNR_DL_MBB_MS"
    const val XUDP_DOWNLINK_QUEUE_KEY = "VPNR_XUDP_DOWNLINK_QUEUE"
    const val XUDP_DIAGNOSTICS_KEY = "VPNR_XUDP_DIAGNOSTICS"
    const val UDP_DOWNLINK_PIPE_KEY = "VPNR_UDP_DOWNLINK_PIPE"
    const val UDP_STUN_PROTECT_KEY = "VPNR_UDP_STUN_PROTECT"
    const val UDP_STUN_PRIORITY_KEY = "VPNR_UDP_STUN_PRIORITY"
    const val SOCKS_UDP_WRITE_TIMEOUT_KEY = "VPNR_SOCKS_UDP_WRITE_TIMEOUT_MS"
    const val SOCKS_UDP_RAW_WRITE_KEY = "VPNR_SOCKS_UDP_RAW_WRITE"
    const val SOCKS_UDP_LOCAL_DISPATCH_KEY = "VPNR_SOCKS_UDP_LOCAL_DISPATCH"
    const val SOCKS_UDP_LOCAL_BATCH_KEY = "VPNR_SOCKS_UDP_LOCAL_BATCH"
    const val SOCKS_UDP_LOCAL_AGG_KEY = "VPNR_SOCKS_UDP_LOCAL_AGG"

    /**
     * JvmOverloads lets Java callers pass only the leading arguments, and the omitted switches
     * default to off with a zero timeout.
     */
    @JvmStatic
    @JvmOverloads
    fun values(
        profile: SubmarineRuntimeProfile,
        internalDiagnostics: Boolean,
        udpStunProtectExperiment: Boolean = false,
        udpStunPriorityExperiment: Boolean = false,
        socksUdpWriteTimeoutMs: Int = 0,
        socksUdpRawWriteExperiment: Boolean = false,
        socksUdpLocalDispatchExperiment: Boolean = false,
        socksUdpLocalBatchExperiment: Boolean = false,
        socksUdpLocalAggregateExperiment: Boolean = false
    ): Map<String, String> {
        // A Legacy profile returns here, so contradictory switches never throw for it.
        val dual = profile as? SubmarineRuntimeProfile.Dual ?: return emptyMap()
        // A positive hub write timeout and the raw writer cannot both be set.
        require(
            !socksUdpRawWriteExperiment || socksUdpWriteTimeoutMs == 0
        ) {
            "raw SOCKS UDP path and closed Hub deadline experiment are mutually exclusive"
        }
        // This check and the next ones form a chain: raw write, then local dispatch, then local
        // batch, then aggregate, where each step needs the one before it.
        require(
            !socksUdpLocalDispatchExperiment || socksUdpRawWriteExperiment
        ) {
            "bounded local SOCKS UDP dispatch requires the raw nonblocking writer"
        }
        require(
            !socksUdpLocalBatchExperiment || socksUdpLocalDispatchExperiment
        ) {
            "local SOCKS UDP batching requires bounded local dispatch"
        }
        // Batching also needs both STUN switches, so batching with priority off throws even when
        // dispatch and raw write are on.
        require(
            !socksUdpLocalBatchExperiment ||
                (udpStunProtectExperiment &&
                    udpStunPriorityExperiment)
        ) {
            "local SOCKS UDP batching requires protected priority dequeue"
        }
        require(
            !socksUdpLocalAggregateExperiment || socksUdpLocalBatchExperiment
        ) {
            "local SOCKS UDP payload aggregation requires local batching"
        }
        val accepted = dual.config
        return buildMap {
            // The diagnostics and MBB keys are nested here, so downlinkMbb on its own writes
            // nothing when resume is off.
            if (accepted.downlinkResume) {
                put(RESUME_KEY, "1")
                if (internalDiagnostics) {
                    put(RESUME_DIAGNOSTICS_KEY, "1")
                }
                if (accepted.downlinkMbb) {
                    put(MBB_KEY, "1")
                    // For example a downlinkMbbMs of 500 is written as "500".
                    put(MBB_WINDOW_KEY, accepted.downlinkMbbMs.toString())
                }
            }
            // XUDP diagnostics depend only on internalDiagnostics, not on resume.
            if (internalDiagnostics) {
                put(XUDP_DIAGNOSTICS_KEY, "1")
            }
            if (accepted.datapath.xudpDownlinkQueue) {
                put(XUDP_DOWNLINK_QUEUE_KEY, "1")
            }
            // Every UDP experiment key sits under the downlink pipe, so with the pipe off the
            // switches are checked but not written.
            if (accepted.datapath.udpDownlinkPipeEnabled) {
                put(UDP_DOWNLINK_PIPE_KEY, "1")
                if (udpStunProtectExperiment) {
                    put(UDP_STUN_PROTECT_KEY, "1")
                    // Priority is written only when protect is also on, though the checks above
                    // enforce that pairing only for batching.
                    if (udpStunPriorityExperiment) {
                        put(UDP_STUN_PRIORITY_KEY, "1")
                    }
                }
                // A zero or negative timeout writes no key, while 250 writes "250".
                if (socksUdpWriteTimeoutMs > 0) {
                    put(
                        SOCKS_UDP_WRITE_TIMEOUT_KEY,
                        socksUdpWriteTimeoutMs.toString()
                    )
                }
                if (socksUdpRawWriteExperiment) {
                    put(SOCKS_UDP_RAW_WRITE_KEY, "1")
                }
                if (socksUdpLocalDispatchExperiment) {
                    put(SOCKS_UDP_LOCAL_DISPATCH_KEY, "1")
                }
                if (socksUdpLocalBatchExperiment) {
                    put(SOCKS_UDP_LOCAL_BATCH_KEY, "1")
                }
                if (socksUdpLocalAggregateExperiment) {
                    put(SOCKS_UDP_LOCAL_AGG_KEY, "1")
                }
            }
        }
    }
}
