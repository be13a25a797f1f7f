package com.soltanex

/**
 * One read of hev-socks5-tunnel's counters: the traffic counters of TProxyGetStats and the
 * H-339/H-340 experiment counters the policies check (zero where the native side reports none).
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
        /** Reads the counters in hev's order [txPackets, txBytes, rxPackets, rxBytes, …]; null if unreadable. */
        @JvmStatic
        fun from(raw: LongArray?): HevStatsSnapshot? {
            if (raw == null || raw.size < 4) return null
            val at = { i: Int -> raw.getOrElse(i) { 0L } }
            return HevStatsSnapshot(
                at(0), at(1), at(2), at(3), at(4), at(5), at(6), at(7), at(8), at(9), at(10),
                at(11), at(12), at(13), at(14), at(15), at(16), at(17), at(18),
            )
        }
    }
}
