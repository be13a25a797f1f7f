package com.soltanex

/**
 * One read of hev-socks5-tunnel's counters: the traffic counters of TProxyGetStats and the
 * H-339/H-340 experiment counters the policies check.
 */
data class HevStatsSnapshot(
    val txPackets: Long = 0,
    val txBytes: Long = 0,
    val rxPackets: Long = 0,
    val rxBytes: Long = 0,
    val udpUploadOffloadPolicyVersion: Long = 0,
    val udpUploadOffloadRequested: Long = 0,
    val udpUploadOffloadEffective: Long = 0,
    val udpUploadOffloadWorkers: Long = 0,
    val udpUploadOffloadTransportOk: Long = 0,
    val udpUploadOffloadInitFailed: Long = 0,
    val udpUploadOffloadMaxBatch: Long = 0,
    val taskPhasePolicyVersion: Long = 0,
    val taskPhaseRequested: Long = 0,
    val taskPhaseEffective: Long = 0,
    val udpSessionPeekPolicyVersion: Long = 0,
    val udpSessionPeekRequested: Long = 0,
    val udpSessionPeekEffective: Long = 0,
    val udpSessionPeekBypassed: Long = 0,
    val udpPeekChecks: Long = 0,
) {
    companion object {
        /**
         * Reads TProxyGetStats' [txPackets, txBytes, rxPackets, rxBytes]; null if unreadable. The
         * experiment counters stay zero: this hev reports none.
         */
        @JvmStatic
        fun from(raw: LongArray?): HevStatsSnapshot? =
            if (raw == null || raw.size < 4) null else HevStatsSnapshot(raw[0], raw[1], raw[2], raw[3])
    }
}
