/*
 * Holds a fixed catalogue of six profiles and turns it into a selected profile, menu entries and a
 * YAML misc block. A stored id passes through normalizePersistedId, which folds alias ids onto
 * catalogue ids. resolve then returns a catalogue entry, the COPY32_RX512 profile for the audio
 * canary, or the upstream default. menuOptions lists the catalogue in declaration order, and
 * renderMiscYaml writes one profile's fields plus fixed settings as text.
 */
package com.soltanex

import kotlin.jvm.JvmStatic

object HevDiagnosticProfiles {
    const val UPSTREAM_DEFAULT = "upstream-default"
    /**
     * Holds the same string as UPSTREAM_DEFAULT, so either constant matches the same profile id.
     */
    const val BASELINE = "upstream-default"
    const val IOS_UDP_PARITY = "ios-udp-parity"
    const val IOS_UDP_ICE5 = "ios-udp-ice5"
    const val COPY4_RX512 = "copy4-rx512"
    const val COPY10_RX64 = "copy10-rx64"
    const val COPY32_RX512 = "copy32-rx512"

    /**
     * These three values are shared by every profile below, so changing one changes all six at
     * once.
     */
    private const val TCP_TIMEOUT_MS = 60000
    private const val TASK_STACK_BYTES = 86016
    private const val MAX_SESSION_COUNT = 0

    /**
     * Kept as a separate field because resolve returns it directly outside internal diagnostics
     * and canary mode; it is also the first catalogue entry.
     */
    private val upstreamDefault = HevDiagnosticProfile(
        id = UPSTREAM_DEFAULT,
        label = "Upstream default",
        summary = "UDP 60 s · copy 10 · RX 512 KiB",
        tcpReadWriteTimeoutMs = TCP_TIMEOUT_MS,
        udpReadWriteTimeoutMs = 60000,
        tcpBufferBytes = 65536,
        taskStackBytes = TASK_STACK_BYTES,
        maxSessionCount = MAX_SESSION_COUNT,
        udpCopyBufferNums = 10,
        udpRecvBufferBytes = 512 * 1024,
    )

    /**
     * Summary strings are written by hand, not computed from the fields, so a changed number needs
     * its summary edited too; for example 512 * 1024 is 524288 bytes, shown as RX 512 KiB.
     */
    private val internalProfiles = listOf(
        upstreamDefault,
        HevDiagnosticProfile(
            id = IOS_UDP_PARITY,
            label = "iOS UDP parity",
            summary = "UDP 60 s · copy 4 · RX 64 KiB",
            tcpReadWriteTimeoutMs = TCP_TIMEOUT_MS,
            udpReadWriteTimeoutMs = 60000,
            tcpBufferBytes = 65536,
            taskStackBytes = TASK_STACK_BYTES,
            maxSessionCount = MAX_SESSION_COUNT,
            udpCopyBufferNums = 4,
            udpRecvBufferBytes = 64 * 1024,
        ),
        HevDiagnosticProfile(
            id = IOS_UDP_ICE5,
            label = "iOS UDP + ICE 5 s",
            summary = "UDP 5 s · copy 4 · RX 64 KiB",
            tcpReadWriteTimeoutMs = TCP_TIMEOUT_MS,
            udpReadWriteTimeoutMs = 5000,
            tcpBufferBytes = 65536,
            taskStackBytes = TASK_STACK_BYTES,
            maxSessionCount = MAX_SESSION_COUNT,
            udpCopyBufferNums = 4,
            udpRecvBufferBytes = 64 * 1024,
        ),
        HevDiagnosticProfile(
            id = COPY4_RX512,
            label = "Split: copy 4 / RX 512",
            summary = "UDP 60 s · copy 4 · RX 512 KiB",
            tcpReadWriteTimeoutMs = TCP_TIMEOUT_MS,
            udpReadWriteTimeoutMs = 60000,
            tcpBufferBytes = 65536,
            taskStackBytes = TASK_STACK_BYTES,
            maxSessionCount = MAX_SESSION_COUNT,
            udpCopyBufferNums = 4,
            udpRecvBufferBytes = 512 * 1024,
        ),
        HevDiagnosticProfile(
            id = COPY10_RX64,
            label = "Split: copy 10 / RX 64",
            summary = "UDP 60 s · copy 10 · RX 64 KiB",
            tcpReadWriteTimeoutMs = TCP_TIMEOUT_MS,
            udpReadWriteTimeoutMs = 60000,
            tcpBufferBytes = 65536,
            taskStackBytes = TASK_STACK_BYTES,
            maxSessionCount = MAX_SESSION_COUNT,
            udpCopyBufferNums = 10,
            udpRecvBufferBytes = 64 * 1024,
        ),
        HevDiagnosticProfile(
            id = COPY32_RX512,
            label = "Aggregate catch-up: copy 32 / RX 512",
            summary = "UDP 60 s · copy 32 · RX 512 KiB",
            tcpReadWriteTimeoutMs = TCP_TIMEOUT_MS,
            udpReadWriteTimeoutMs = 60000,
            tcpBufferBytes = 65536,
            taskStackBytes = TASK_STACK_BYTES,
            maxSessionCount = MAX_SESSION_COUNT,
            udpCopyBufferNums = 32,
            udpRecvBufferBytes = 512 * 1024,
        ),
    )

    @JvmStatic
    fun normalizePersistedId(id: String?): String = when (id) {
        UPSTREAM_DEFAULT, "baseline", "large-rx", "fair-yield" -> UPSTREAM_DEFAULT
        IOS_UDP_PARITY -> IOS_UDP_PARITY
        IOS_UDP_ICE5, "ice-5s" -> IOS_UDP_ICE5
        COPY4_RX512, "medium-yield" -> COPY4_RX512
        COPY10_RX64 -> COPY10_RX64
        COPY32_RX512 -> COPY32_RX512
        else -> UPSTREAM_DEFAULT
    }

    @JvmStatic
    fun resolve(persistedId: String?, internalDiagnostics: Boolean): HevDiagnosticProfile {
        // This overload never selects the audio canary profile.
        return resolve(persistedId, internalDiagnostics, audioCanaryTransport = false)
    }

    @JvmStatic
    fun resolve(
        persistedId: String?,
        internalDiagnostics: Boolean,
        audioCanaryTransport: Boolean,
    ): HevDiagnosticProfile {
        // Internal diagnostics takes priority over the canary flag: with both true, the persisted
        // id decides. Outside both modes the persisted id is ignored.
        if (internalDiagnostics) {
            val normalizedId = normalizePersistedId(persistedId)
            // first cannot throw because the normalized id always names a catalogue entry; for
            // example "ice-5s" becomes IOS_UDP_ICE5, whose UDP timeout is 5000 ms.
            return internalProfiles.first { it.id == normalizedId }
        }
        if (audioCanaryTransport) {
            return internalProfiles.first { it.id == COPY32_RX512 }
        }
        return upstreamDefault
    }

    fun menuOptions(): List<Pair<String, String>> {
        // Each pair is the stored id and display text, e.g. "iOS UDP parity — UDP 60 s · copy 4 ·
        // RX 64 KiB".
        return internalProfiles.map { profile ->
            profile.id to "${profile.label} — ${profile.summary}"
        }
    }

    /**
     * Java callers get overloads without the trailing flags, which then default to false.
     * trimIndent drops only the first and last blank lines, because the misc: line has no indent,
     * so the two-space nesting survives. h339Enabled sets both udp-upload-offload and
     * task-phase-markers; connect-timeout and log-level are fixed.
     */
    @JvmStatic
    @JvmOverloads
    fun renderMiscYaml(
        profile: HevDiagnosticProfile,
        logFile: String,
        h339Enabled: Boolean = false,
        downlinkAggregateEnabled: Boolean = false,
    ): String = """
misc:
  connect-timeout: 5000
  tcp-read-write-timeout: ${profile.tcpReadWriteTimeoutMs}
  udp-read-write-timeout: ${profile.udpReadWriteTimeoutMs}
  tcp-buffer-size: ${profile.tcpBufferBytes}
  task-stack-size: ${profile.taskStackBytes}
  max-session-count: ${profile.maxSessionCount}
  udp-recv-buffer-size: ${profile.udpRecvBufferBytes}
  udp-copy-buffer-nums: ${profile.udpCopyBufferNums}
  udp-upload-offload: $h339Enabled
  udp-downlink-aggregate: $downlinkAggregateEnabled
  task-phase-markers: $h339Enabled
  log-level: warn
  log-file: $logFile
""".trimIndent()
}
