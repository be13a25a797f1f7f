/*
 * Decides whether the audio-canary UDP bundle is in force and renders it as one-line key=value
 * markers. The localDatapath overloads read a process environment map, either built from settings
 * or passed in, to report the dual profile, the downlink pipe and full bundle presence. resolve
 * checks that a requested canary has every required setting and wraps the inputs in an
 * AudioCanaryTransport. configMarker joins that transport, the datapath result and a
 * HevDiagnosticProfile into the marker line, and no state survives between calls.
 */
package com.soltanex

/**
 * Policy for the H195 audio canary. `resolve` is pure: Android state stays
 * outside it, and every transport threshold is defined here.
 */
object AudioCanaryTransportPolicy {
    /**
     * Name and version are only written into configMarker's line, so bumping the version changes
     * marker text but no behaviour here.
     */
    const val POLICY_NAME = "h195-audio-canary"
    const val POLICY_VERSION = 2
    const val MARKER = "VPNR_AUDIO_CANARY_CONFIG"
    const val HEV_PROFILE_ID = "copy32-rx512"

    /**
     * resolve accepts only this exact MTU when the canary is requested; for example, a configured
     * 1500 adds tun_mtu=1500 to the failure list.
     */
    const val TUN_MTU = 1160
    const val DOWNLINK_PIPE_MAX_BYTES = 16_384
    const val STUN_PRIORITY_MAX_BYTES = 16_384
    /**
     * A requested canary needs a write timeout of exactly 0; any other value is reported as
     * socks_udp_write_timeout_ms=<value>.
     */
    const val SOCKS_UDP_WRITE_TIMEOUT_MS = 0

    /**
     * These sizes are echoed into configMarker, and MEDIA_DEQUEUE_MAX_BUFFERS becomes
     * media_dequeue_max when batching is effective. As set, media window plus reserved STUN slot
     * equals the dispatch window: 15 + 1 = 16.
     */
    const val BATCH_MAX = 16
    const val BATCH_TASK_WINDOW = 15
    const val MEDIA_DEQUEUE_MAX_BUFFERS = 16
    const val DISPATCH_WINDOW = 16
    const val DISPATCH_MEDIA_WINDOW = 15
    const val DISPATCH_RESERVED_STUN = 1

    /**
     * configMarker reports these limits, but localAggregateRequestMarker writes 8000 and 10 as
     * literals, so changing them here leaves that request line unchanged.
     */
    const val AGGREGATE_MAX_BYTES = 8_000
    const val AGGREGATE_MAX_FRAMES = 10

    /**
     * Appended verbatim as the last part of configMarker's output.
     */
    const val CLOSED_EXPERIMENTS = "ctlpri=0 reapprobe=0 upwin=0 dual_control=0"

    /**
     * bundleApplied needs every one of these keys present in the environment; only presence
     * counts, and values are never read.
     */
    val LOCAL_BUNDLE_KEYS = listOf(
        "VPNR_UDP_DOWNLINK_PIPE",
        "VPNR_UDP_STUN_PROTECT",
        "VPNR_UDP_STUN_PRIORITY",
        "VPNR_SOCKS_UDP_RAW_WRITE",
        "VPNR_SOCKS_UDP_LOCAL_DISPATCH",
        "VPNR_SOCKS_UDP_LOCAL_BATCH",
        "VPNR_SOCKS_UDP_LOCAL_AGG"
    )

    /**
     * A non-Dual profile returns OFF at once; otherwise the settings become an environment map
     * checked by the map overload. An IllegalArgumentException from
     * SubmarineProcessEnvironment.values also yields OFF, so rejected settings look the same as a
     * non-Dual profile.
     */
    @JvmStatic
    fun localDatapath(
        profile: SubmarineRuntimeProfile,
        internalDiagnostics: Boolean,
        udpStunProtect: Boolean,
        udpStunPriority: Boolean,
        socksUdpWriteTimeoutMs: Int,
        socksUdpRawWrite: Boolean,
        socksUdpLocalDispatch: Boolean,
        socksUdpLocalBatch: Boolean,
        socksUdpLocalAggregate: Boolean
    ): AudioCanaryLocalDatapath {
        if (profile !is SubmarineRuntimeProfile.Dual) return AudioCanaryLocalDatapath.OFF
        val env = try {
            SubmarineProcessEnvironment.values(
                profile, internalDiagnostics, udpStunProtect, udpStunPriority,
                socksUdpWriteTimeoutMs, socksUdpRawWrite, socksUdpLocalDispatch,
                socksUdpLocalBatch, socksUdpLocalAggregate
            )
        } catch (_: IllegalArgumentException) {
            return AudioCanaryLocalDatapath.OFF
        }
        return localDatapath(profile, env)
    }

    /**
     * downlinkPipe is reported whatever the profile, but bundleApplied needs Dual, all seven
     * bundle keys and no VPNR_SOCKS_UDP_WRITE_TIMEOUT_MS key. For example, Dual with all seven
     * keys gives true, and adding the timeout key, even as "0", turns it false.
     */
    @JvmStatic
    fun localDatapath(
        profile: SubmarineRuntimeProfile,
        environment: Map<String, String>
    ): AudioCanaryLocalDatapath {
        val dual = profile is SubmarineRuntimeProfile.Dual
        val downlinkPipe = environment.containsKey(
            "VPNR_UDP_DOWNLINK_PIPE"
        )
        val controlTimeout = environment.containsKey(
            "VPNR_SOCKS_UDP_WRITE_TIMEOUT_MS"
        )
        return AudioCanaryLocalDatapath(
            dualProfile = dual,
            downlinkPipe = downlinkPipe,
            bundleApplied = dual &&
                !controlTimeout &&
                LOCAL_BUNDLE_KEYS.all(environment::containsKey)
        )
    }

    /**
     * With audioCanaryTransport false, nothing is checked and the inputs pass straight through.
     * When it is true, every unmet requirement is collected and require throws
     * IllegalArgumentException listing them all. For example, MTU 1500 with raw write off gives
     * "VPNR_AUDIO_CANARY_CONFIG incomplete H195 bundle: tun_mtu=1500,raw_write".
     * internalDiagnostics and localBundleApplied are never checked.
     */
    @JvmStatic
    fun resolve(
        internalDiagnostics: Boolean,
        audioCanaryTransport: Boolean,
        localBundleApplied: Boolean,
        configuredTunMtu: Int,
        udpStunProtect: Boolean,
        udpStunPriority: Boolean,
        socksUdpWriteTimeoutMs: Int,
        socksUdpRawWrite: Boolean,
        socksUdpLocalDispatch: Boolean,
        socksUdpLocalBatch: Boolean,
        socksUdpLocalAggregate: Boolean,
        hevH339: Boolean
    ): AudioCanaryTransport {
        if (audioCanaryTransport) {
            val missing = mutableListOf<String>()
            if (configuredTunMtu != TUN_MTU) missing += "tun_mtu=$configuredTunMtu"
            if (!udpStunProtect) missing += "stun_protect"
            if (!udpStunPriority) missing += "stun_priority"
            if (socksUdpWriteTimeoutMs != SOCKS_UDP_WRITE_TIMEOUT_MS) {
                missing += "socks_udp_write_timeout_ms=$socksUdpWriteTimeoutMs"
            }
            if (!socksUdpRawWrite) missing += "raw_write"
            if (!socksUdpLocalDispatch) missing += "local_dispatch"
            if (!socksUdpLocalBatch) missing += "local_batch"
            if (!socksUdpLocalAggregate) missing += "local_aggregate"
            if (!hevH339) missing += "h339"
            require(missing.isEmpty()) {
                "$MARKER incomplete H195 bundle: ${missing.joinToString(",")}"
            }
        }
        return AudioCanaryTransport(
            internalDiagnostics,
            audioCanaryTransport,
            localBundleApplied,
            configuredTunMtu,
            udpStunProtect,
            udpStunPriority,
            socksUdpWriteTimeoutMs,
            socksUdpRawWrite,
            socksUdpLocalDispatch,
            socksUdpLocalBatch,
            socksUdpLocalAggregate,
            hevH339
        )
    }

    @JvmStatic
    fun tunMtuMatchesSession(appliedTunMtu: Int, transport: AudioCanaryTransport): Boolean {
        return appliedTunMtu == transport.effectiveTunMtu
    }

    @JvmStatic
    fun localAggregateRequestMarker(
        environment: Map<String, String>,
        nativeSourceCommit: String,
        nativeSha256: String
    ): String {
        // Only the presence of VPNR_SOCKS_UDP_LOCAL_AGG decides which line is returned. The commit
        // and hash strings are inserted as given, and absence gives a fixed disabled line.
        return if (environment.containsKey(
                "VPNR_SOCKS_UDP_LOCAL_AGG"
            )
        ) {
            "VPNR_SOCKS_UDP_LOCAL_AGG_REQUEST enabled=1 maxBytes=8000 maxFrames=10 " +
                "format=datlen16beHdrlen8AddrPayload stun=bypass runtimeProp=debug.vpnr.agg " +
                "nativeSource=$nativeSourceCommit nativeSha256=$nativeSha256"
        } else {
            "VPNR_SOCKS_UDP_LOCAL_AGG_REQUEST enabled=0 envPresent=0"
        }
    }

    /**
     * Encodes booleans as 1 or 0 for the marker fields.
     */
    private fun Boolean.flag(): Int = if (this) 1 else 0

    @JvmStatic
    fun configMarker(
        transport: AudioCanaryTransport,
        build: Int,
        versionName: String,
        hevProfile: HevDiagnosticProfile,
        local: AudioCanaryLocalDatapath
    ): String {
        val effective = transport.transportEnabled
        // Media dequeue depth follows the effective batch flag: 16 with batching, 1 without.
        val mediaDequeue = if (transport.socksUdpLocalBatchEffective) {
            MEDIA_DEQUEUE_MAX_BUFFERS
        } else {
            1
        }
        return buildString(1_200) {
                append(MARKER)
                append(" build=").append(build)
                append(" version=").append(versionName)
                append(" policy=").append(POLICY_NAME)
                append(" policy_version=").append(POLICY_VERSION)
                append(" canary_requested=").append(transport.audioCanaryRequested.flag())
                append(" local_dual=").append(local.dualProfile.flag())
                append(" local_bundle=").append(local.bundleApplied.flag())
                append(" transport_effective=").append(effective.flag())
                append(" internal_diagnostics=").append(transport.internalDiagnostics.flag())
                append(" mtu=").append(transport.effectiveTunMtu)
                append(" hev_profile=").append(hevProfile.id)
                append(" udp_timeout_ms=").append(hevProfile.udpReadWriteTimeoutMs)
                append(" udp_copy_buffers=").append(hevProfile.udpCopyBufferNums)
                append(" udp_recv_buffer=").append(hevProfile.udpRecvBufferBytes)
                append(" tcp_buffer=").append(hevProfile.tcpBufferBytes)
                append(" task_stack=").append(hevProfile.taskStackBytes)
                append(" downlink_pipe=").append(local.downlinkPipe.flag())
                append(" pipe_max_bytes=").append(DOWNLINK_PIPE_MAX_BYTES)
                append(" pipe_policy=drop-oldest")
                append(" stun_protect=").append(transport.udpStunProtectEffective.flag())
                append(" stun_priority=").append(transport.udpStunPriorityEffective.flag())
                append(" stun_max_bytes=").append(STUN_PRIORITY_MAX_BYTES)
                append(" media_dequeue_max=").append(mediaDequeue)
                append(" raw_write=").append(transport.socksUdpRawWriteEffective.flag())
                append(" write_timeout_ms=").append(transport.socksUdpWriteTimeoutMsEffective)
                append(" dispatch=").append(transport.socksUdpLocalDispatchEffective.flag())
                append(" dispatch_window=").append(DISPATCH_WINDOW)
                append(" dispatch_media=").append(DISPATCH_MEDIA_WINDOW)
                append(" dispatch_stun_reserved=").append(DISPATCH_RESERVED_STUN)
                // Queue depth, overflow policy, worker count, syscall and control_peek are fixed
                // literals, not derived from any input.
                append(" dispatch_queue=0 dispatch_overflow=rejectNoWait")
                append(" batch=").append(transport.socksUdpLocalBatchEffective.flag())
                append(" batch_max=").append(BATCH_MAX)
                append(" batch_task_window=").append(BATCH_TASK_WINDOW)
                append(" batch_syscall=sendmmsg_dontwait")
                append(" agg=").append(transport.socksUdpLocalAggregateEffective.flag())
                append(" agg_hev_expand=").append(transport.downlinkAggregateRequested.flag())
                append(" agg_max_bytes=").append(AGGREGATE_MAX_BYTES)
                append(" agg_max_frames=").append(AGGREGATE_MAX_FRAMES)
                append(" agg_stun=bypass")
                append(" h339=").append(transport.h339Requested.flag())
                append(" h339_workers=8")
                // task_phase repeats the h339Requested flag, so both fields always match.
                append(" task_phase=").append(transport.h339Requested.flag())
                append(" h340_bypass=").append(transport.h340Requested.flag())
                // The trailing space separates control_peek from the closed-experiments list.
                append(" control_peek=0 ")
                append(CLOSED_EXPERIMENTS)
            }
    }

}
