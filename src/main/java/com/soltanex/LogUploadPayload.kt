/*
 * Shrinks a log string to a UTF-8 byte budget for upload. If the log fits, bound returns it
 * untouched. Otherwise it makes one pass over the lines, feeding each to a leading-lines list, a
 * first-per-token pinned map and three rolling windows (lifecycle, priority, general tail) that
 * appendTail keeps under their own budgets. Sections are then written in a fixed order behind
 * headers, followed by the counterMarker line and a closing size line. A line can appear in
 * several sections.
 */
package com.soltanex

import java.util.ArrayDeque
import java.util.LinkedHashMap
import kotlin.jvm.JvmStatic

/**
 * Bounds internal logs for upload to a fixed UTF-8 byte budget.
 *
 * Logs within the budget are returned unchanged. Larger logs are reduced to
 * separately budgeted sets of lines:
 *
 * - the leading lines of the log;
 * - the first line seen for each pinned session config token;
 * - the latest matching lifecycle lines, capped at 24 KiB;
 * - the latest priority call/network diagnostics lines;
 * - the latest general log tail.
 *
 * Each set keeps its lines in original order. A counter marker reports what
 * lifecycle history was seen and kept:
 *
 * LOG_UPLOAD_PAYLOAD total_max_bytes=<n> raw_bytes=<n>
 *   lifecycle_seen=<n> lifecycle_kept=<n> lifecycle_bytes=<n> lifecycle_budget=24576
 *   priority_kept=<n>
 */
object LogUploadPayload {

    /**
     * Default total budget, 98,304 bytes, used when a caller passes no maxBytes.
     */
    const val MAX_BYTES = 96 * 1024

    /**
     * Cap for the lifecycle window; bound lowers it to maxBytes / 4 for smaller budgets, while
     * counterMarker always reports this constant.
     */
    private const val LIFECYCLE_BUDGET_BYTES = 24 * 1024
    private const val PINNED_BUDGET_BYTES = 2 * 1024

    /**
     * Holds a line with its UTF-8 size plus one for the newline that appendLines writes, so each
     * section's byte sum matches its output size.
     */
    private data class RetainedLine(
        val value: String,
        val bytes: Int,
    )

    /**
     * Tokens matched as substrings anywhere in a line; a line containing several still enters the
     * priority window once.
     */
    private val priorityTokens = arrayOf(
        "VPNR_AUDIO_CANARY_",
        "VPNR_TUN_MTU_CONFIG",
        "[VPNR_XUDP]",
        "[VPNR_UDP_GAP]",
        "[VPNR_UDP_GAP_DETAIL]",
        "[VPNR_HEV_EFFECTIVE]",
        "VPNR_UDP_DOWNLINK_PIPE",
        "VPNR_UDP_STUN_PROTECT",
        "VPNR_UDP_STUN_PRIORITY",
        "VPNR_SOCKS_UDP_RAW_WRITE",
        "VPNR_SOCKS_UDP_LOCAL_DISPATCH",
        "VPNR_SOCKS_UDP_LOCAL_BATCH",
        "VPNR_SOCKS_UDP_LOCAL_AGG",
        "SOCKS_UDP_WRITE",
        "HEV_SCHED_RUNTIME",
        "HEV_RT_GUARD",
        "HEV_RT_OFFENDER",
        "HEV_UDP_PEEK_PROTECT",
        "HEV_UDP_WAKE_RESCUE",
        "HEV_TUN_WAKE_RESCUE",
        "HEV_RESCUE_ORDER",
        "HEV_SCHED_FAIR",
        "HEV_UDP_DUPLEX_FAIR",
        "HEV_UDP_EAGAIN",
        "HEV_UDP_UPLOAD_",
        "HEV_UDP_AGG_",
        "HEV_TASK_PHASE",
        "HEV_H339_",
        "HEV_UDP_SESSION_PEEK",
        "HEV_H340_",
        "HEV_STATS",
        "Network route changed",
        "Unwritable after",
        "Timed out after",
        "VoIPService",
        "VPN/Cellular",
        "VPN/Wifi",
        "sendLogsOnly:",
        "SocketTimeoutException",
    )

    /**
     * Each token keeps at most one line, the first that fits; a line is tested only against the
     * first token it contains, in this order.
     */
    private val pinnedTokens = arrayOf(
        "VPNR_AUDIO_CANARY_CONFIG",
        "VPNR_TUN_MTU_CONFIG",
    )

    private val lifecycleTokens = arrayOf(
        "VPNR_MANUAL_HYSTERIA_",
        "MANUAL_SELECTION_",
        "AUTO_OWNER_",
        "AUTO_COMMIT",
        "AUTO_START_",
        "SOCKS_SESSION",
        "XRAY_START_COMMIT",
        "XRAY_START_CANCELLED",
        "CLAIM_",
        "DRAIN_",
        "PHYS_PROOF",
        "PHYS_BLAME_GATE",
        "SERVER_BLAME_PERMIT",
        "WAITING_PHYSICAL",
        "NET_EVENT",
        "HANDOVER_",
        "AUTO_CASCADE_",
        "AUTO_ADVANCE",
        "EXHAUST_",
        "CASCADE_",
        "DEADALERT",
        "MANUAL_TERMINAL_ALERT",
        "STOP_REQUEST",
        "STOP_ENTRY",
        "STOP_ORIGIN",
        "LOCAL_FAILURE",
        "PHASE_FAILED",
        "NEON_DISCONNECT",
        "UPDATE_CHECK_RESULT",
        "UPDATE_IDENTITY_AB",
        "API_RESPONSE_DIAG",
        "NEON_CHECK_LINK_RESULT",
        "HYSTERIA_STANDBY_ARMED",
        "HYSTERIA_STANDBY_SKIPPED",
        "NO_ATTEMPT_PLANE_EVIDENCE",
        "HEADLESS_RECONNECT_",
        "ABORT_RELEASED_OVER_LIVE_PLANE",
        "API_IDENTITY",
        "UPDATE_INSTALL_",
        "UPDATE_STAGED_",
        "UPDATE_SURFACE",
        "UPDATE_PENDING_CLEANUP",
        "NOTIF_PERMISSION",
        "HEV_SOCKS_READINESS",
        "MANUAL_TAP_",
    )

    @JvmStatic
    @JvmOverloads
    fun bound(raw: String, maxBytes: Int = MAX_BYTES): String {
        // Smaller budgets throw IllegalArgumentException before any work is done.
        require(maxBytes >= 4_096) { "log upload budget is too small" }
        val rawBytes = raw.toByteArray(Charsets.UTF_8)
        // The check uses encoded size, not character count, so multi-byte text reaches the
        // trimming path sooner.
        if (rawBytes.size <= maxBytes) return raw

        // Bytes held back for section headers, the counter marker and the closing line, which no
        // section budget covers.
        val reserveBytes = 1_024
        val prefixBudget = (maxBytes / 10).coerceAtMost(24 * 1024)
        val pinnedBudget = PINNED_BUDGET_BYTES.coerceAtMost(maxBytes / 8)
        val lifecycleBudget = LIFECYCLE_BUDGET_BYTES.coerceAtMost(maxBytes / 4)
        // With the default 98,304: prefix 9,830, pinned 2,048, lifecycle 24,576, remaining
        // 98,304-1,024-9,830-2,048-24,576 = 60,826, so priority 52,136 and tail 8,690. At the
        // 4,096 floor: prefix 409, pinned 512, lifecycle 1,024, remaining 1,127, priority 966,
        // tail 161.
        val remaining =
            (maxBytes - reserveBytes - prefixBudget - pinnedBudget - lifecycleBudget).coerceAtLeast(0)
        // Priority diagnostics get six sevenths of what is left; the general tail gets the rest.
        val priorityBudget = (remaining * 6 / 7).coerceAtMost(128 * 1024)
        val tailBudget = (remaining - priorityBudget).coerceAtLeast(0)

        val prefix = ArrayList<RetainedLine>()
        val pinned = LinkedHashMap<String, RetainedLine>()
        val lifecycle = ArrayDeque<RetainedLine>()
        val priority = ArrayDeque<RetainedLine>()
        val tail = ArrayDeque<RetainedLine>()
        var prefixBytes = 0
        var pinnedBytes = 0
        var lifecycleBytes = 0
        var priorityBytes = 0
        var tailBytes = 0
        var lifecycleSeen = 0

        // lineSequence splits on \n, \r\n or \r, so a trailing newline yields a final empty line
        // costing one byte.
        for (line in raw.lineSequence()) {
            val bytes = line.toByteArray(Charsets.UTF_8).size + 1
            val retainedLine = RetainedLine(line, bytes)
            // Tested per line, so after a long line fails to fit, a later shorter line can still
            // join the prefix.
            if (prefixBytes + bytes <= prefixBudget) {
                prefix.add(retainedLine)
                prefixBytes += bytes
            }
            pinnedTokens.firstOrNull { line.contains(it) }?.let { token ->
                if (!pinned.containsKey(token) && pinnedBytes + bytes <= pinnedBudget) {
                    // The map keeps insertion order, so pinned lines print in the order first
                    // seen.
                    pinned[token] = retainedLine
                    pinnedBytes += bytes
                }
            }
            if (lifecycleTokens.any { line.contains(it) }) {
                // Counts every match, including lines the window later evicts or skips, so the
                // marker shows how much lifecycle history was dropped.
                lifecycleSeen++
                lifecycleBytes = appendTail(lifecycle, lifecycleBytes, lifecycleBudget, retainedLine)
            }
            if (priorityTokens.any { line.contains(it) }) {
                priorityBytes = appendTail(priority, priorityBytes, priorityBudget, retainedLine)
            }
            // Every line is offered to the tail, including lines already kept in other sections.
            tailBytes = appendTail(tail, tailBytes, tailBudget, retainedLine)
        }

        val output = StringBuilder(maxBytes)
        appendLines(output, prefix)
        output.append("=== PINNED SESSION CONFIG (FIRST) ===").append('\n')
        appendLines(output, pinned.values)
        output.append("=== CAUSAL LIFECYCLE (LATEST) ===").append('\n')
        appendLines(output, lifecycle)
        output.append("=== PRIORITY CALL DIAGNOSTICS (LATEST) ===").append('\n')
        appendLines(output, priority)
        output.append("=== GENERAL LOG TAIL (LATEST) ===").append('\n')
        appendLines(output, tail)
        output.append(
            counterMarker(
                rawBytes.size,
                maxBytes,
                lifecycleSeen,
                lifecycle.size,
                lifecycleBytes,
                priority.size,
            ),
        ).append('\n')
        output.append("=== CLIENT_BOUNDED_UPLOAD raw_utf8_bytes=${rawBytes.size} max_utf8_bytes=$maxBytes ===")
            .append('\n')

        val bounded = output.toString()
        // Final guard on the encoded size; throws IllegalStateException instead of returning a
        // payload over maxBytes.
        check(bounded.toByteArray(Charsets.UTF_8).size <= maxBytes) {
            "bounded log payload exceeded budget"
        }
        return bounded
    }

    /**
     * Pure string formatting of the given counts, with no checks on its inputs.
     */
    @JvmStatic
    fun counterMarker(
        rawBytes: Int,
        maxBytes: Int,
        lifecycleSeen: Int,
        lifecycleKept: Int,
        lifecycleBytes: Int,
        priorityKept: Int,
    ): String =
        "LOG_UPLOAD_PAYLOAD total_max_bytes=$maxBytes raw_bytes=$rawBytes " +
            "lifecycle_seen=$lifecycleSeen lifecycle_kept=$lifecycleKept " +
            "lifecycle_bytes=$lifecycleBytes lifecycle_budget=$LIFECYCLE_BUDGET_BYTES " +
            "priority_kept=$priorityKept"

    /**
     * Adds a line to a rolling window, evicting the oldest lines until it fits, and returns the
     * new byte total. Example: with a budget of 100 holding lines of 60 and 30 bytes, a 40-byte
     * line evicts the 60 and leaves 30 + 40 = 70. A line larger than the whole budget, or any line
     * when the budget is zero, is skipped and the window is left unchanged.
     */
    private fun appendTail(
        retained: ArrayDeque<RetainedLine>,
        currentBytes: Int,
        budget: Int,
        line: RetainedLine,
    ): Int {
        if (budget <= 0 || line.bytes > budget) return currentBytes
        var retainedBytes = currentBytes
        while (retainedBytes + line.bytes > budget && retained.isNotEmpty()) {
            retainedBytes -= retained.removeFirst().bytes
        }
        retained.addLast(line)
        return retainedBytes + line.bytes
    }

    /**
     * Writes each line followed by '\n', matching the +1 counted in RetainedLine.bytes.
     */
    private fun appendLines(output: StringBuilder, lines: Iterable<RetainedLine>) {
        for (line in lines) output.append(line.value).append('\n')
    }
}
