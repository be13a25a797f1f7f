/*
 * Derives effective transport settings from raw flags. Each UDP option takes effect only when
 * transportEnabled holds, which needs internal diagnostics or a canary that was both requested and
 * had its local bundle applied.
 */
package com.soltanex

data class AudioCanaryTransport(
    val internalDiagnostics: Boolean,
    val audioCanaryRequested: Boolean,
    val localBundleApplied: Boolean,
    val tunMtu: Int,
    val udpStunProtect: Boolean,
    val udpStunPriority: Boolean,
    val socksUdpWriteTimeoutMs: Int,
    val socksUdpRawWrite: Boolean,
    val socksUdpLocalDispatch: Boolean,
    val socksUdpLocalBatch: Boolean,
    val socksUdpLocalAggregate: Boolean,
    val hevH339: Boolean,
) {
    /**
     * The canary counts only when it was requested and its local bundle was applied, so a request
     * alone leaves it off.
     */
    val canaryEffective: Boolean
        get() = audioCanaryRequested && localBundleApplied

    val transportEnabled: Boolean
        get() = internalDiagnostics || canaryEffective
    /**
     * This is looser than transportEnabled, since a canary request alone allows the packet-ceiling
     * MTU even without the bundle.
     */
    val packetCeilingMtuAllowed: Boolean
        get() = internalDiagnostics || audioCanaryRequested

    val packetCeilingMtuApplied: Boolean
        get() = transportEnabled

    val effectiveTunMtu: Int
        get() = TunMtuPolicy.effective(
            tunMtu,
            packetCeilingMtuAllowed,
            packetCeilingMtuApplied,
        )
    val udpStunProtectEffective: Boolean
        get() = transportEnabled && udpStunProtect

    val udpStunPriorityEffective: Boolean
        get() = transportEnabled && udpStunPriority

    val socksUdpRawWriteEffective: Boolean
        get() = transportEnabled && socksUdpRawWrite

    val socksUdpLocalDispatchEffective: Boolean
        get() = transportEnabled && socksUdpLocalDispatch

    val socksUdpLocalBatchEffective: Boolean
        get() = transportEnabled && socksUdpLocalBatch

    val socksUdpLocalAggregateEffective: Boolean
        get() = transportEnabled && socksUdpLocalAggregate

    /**
     * A disabled transport reports 0 rather than the configured timeout.
     */
    val socksUdpWriteTimeoutMsEffective: Int
        get() = if (transportEnabled) socksUdpWriteTimeoutMs else 0

    val h339Requested: Boolean
        get() = HevH339Policy.requested(transportEnabled, hevH339)

    /**
     * This takes the resolved h339Requested value rather than the raw hevH339 flag.
     */
    val h340Requested: Boolean
        get() = HevH340Policy.requested(transportEnabled, h339Requested)

    val downlinkAggregateRequested: Boolean
        get() = transportEnabled && socksUdpLocalAggregate
}
