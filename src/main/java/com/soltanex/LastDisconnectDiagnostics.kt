/*
 * Builds a text snapshot from a logcat dump and the tails of hev.log and vpnr_debug.log in the
 * cache directory, keeping only marker lines. The hev tail goes through
 * HevDiagnosticLog.filterMarkers, and the other two sources go through filter's token list. The
 * snapshot is written to a .tmp file and then moved over the previous snapshot. capture blocks its
 * caller for up to about four seconds while logcat is read. Any failure returns null and removes
 * the temporary file.
 */
package com.soltanex

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile

/**
 * Captures a bounded, filtered snapshot after a user Stop into a cache file.
 */
object LastDisconnectDiagnostics {

    const val FILE_NAME = "last_user_stop_diagnostics.log"
    /**
     * Only the last 1,200,000 characters of logcat output are kept.
     */
    private const val MAX_SOURCE_CHARS = 1_200_000

    private val tokens = listOf(
            "VPNR_AUDIO_CANARY_",
            "VPNR_TUN_MTU_CONFIG", "[VPNR_XUDP]", "[VPNR_UDP_GAP]", "[VPNR_UDP_GAP_DETAIL]", "[VPNR_HEV_EFFECTIVE]",
            "HEV_RT_GUARD", "HEV_RT_OFFENDER", "HEV_UDP_PEEK_PROTECT",
        "HEV_UDP_WAKE_RESCUE", "HEV_TUN_WAKE_RESCUE",
        "HEV_RESCUE_ORDER", "HEV_SCHED_RUNTIME", "HEV_SCHED_FAIR", "HEV_UDP_DUPLEX_FAIR",
        "HEV_UDP_EAGAIN",
            "HEV_UDP_UPLOAD_", "HEV_UDP_AGG_", "HEV_TASK_PHASE", "HEV_H339_",
        "HEV_UDP_SESSION_PEEK", "HEV_H340_", "HEV_STATS", "SOCKS_UDP_WRITE", "VPNR_UDP_DOWNLINK_PIPE", "VPNR_UDP_STUN_PROTECT", "VPNR_UDP_STUN_PRIORITY",
        "VPNR_SOCKS_UDP_RAW_WRITE", "VPNR_SOCKS_UDP_LOCAL_DISPATCH",
        "VPNR_SOCKS_UDP_LOCAL_BATCH", "VPNR_SOCKS_UDP_LOCAL_AGG", "DLRESUME", "ENGINE_CLOSE_SUMMARY",
        "Unwritable after", "Timed out after", "VoIPService", "Network route changed",
    )

    /**
     * A line is kept if it contains any token as a plain substring. Kept lines are joined without
     * a trailing newline, and empty input yields an empty string.
     */
    @JvmStatic
    fun filter(content: String): String =
        content.lineSequence()
            .filter { line -> tokens.any(line::contains) }
            .joinToString("\n")

    /**
     * Runs synchronously and returns the published file, or null if the
     * snapshot could not be written.
     */
    @JvmStatic
    fun capture(context: Context, reason: String): File? {
        val destination = File(context.cacheDir, FILE_NAME)
        val partial = File(context.cacheDir, "$FILE_NAME.tmp")
        return try {
            val logcat = collectLogcat()
            val hevLog = readTail(File(context.cacheDir, "hev.log"), 2 * 1024 * 1024)
            val debugLog = readTail(File(context.cacheDir, "vpnr_debug.log"), 1024 * 1024)
            val snapshot = buildString {
                appendLine("=== VPNR LAST USER STOP DIAGNOSTICS ===")
                appendLine("captured_ms=${System.currentTimeMillis()} reason=$reason")
                appendLine("=== LOGCAT MARKERS ===")
                appendLine(filter(logcat))
                appendLine("=== HEV MARKERS ===")
                appendLine(HevDiagnosticLog.filterMarkers(hevLog))
                appendLine("=== DEBUG MARKERS ===")
                appendLine(filter(debugLog))
            }
            // A failed write touches only the .tmp file, not the destination.
            partial.writeText(snapshot)
            // If the old file cannot be deleted, the exception reaches the catch below and capture
            // returns null.
            if (destination.exists() && !destination.delete()) {
                throw IllegalStateException("cannot replace previous snapshot")
            }
            // If the rename fails, the file is copied instead and the temporary file is removed.
            if (!partial.renameTo(destination)) {
                partial.copyTo(destination, overwrite = true)
                partial.delete()
            }
            Log.i("VPNR", "LAST_STOP_DIAGNOSTICS saved bytes=${destination.length()} reason=$reason")
            destination
        } catch (e: Exception) {
            try {
                partial.delete()
            } catch (_: Exception) {
            }
            Log.e("VPNR", "LAST_STOP_DIAGNOSTICS failed reason=$reason", e)
            null
        }
    }

    private fun collectLogcat(): String {
        // -d dumps and exits, and -t limits the dump to the last 12000 lines. The listed tags are
        // read at the given levels, and all other tags at warning or above.
        val process = Runtime.getRuntime().exec(arrayOf(
            "logcat", "-d", "-t", "12000",
            "VPNR:D", "VPNR-NET:D", "VPNR-XRAY:D", "VPNR-TUN:D", "VPNR-HEV:D",
            "VPNR-SOCK:I", "MyVpnService:D", "*:W",
        ))
        var captured = ""
        // Reading on a daemon thread lets the join below bound the wait to 4000 ms, and a stuck
        // read cannot keep the process alive.
        val reader = Thread {
            captured = try {
                process.inputStream.bufferedReader().readText()
                    .takeLast(MAX_SOURCE_CHARS)
            } catch (_: Exception) {
                ""
            }
        }.apply { isDaemon = true; start() }
        reader.join(4000)
        try {
            // The process is killed once the wait ends. If reading had not finished by then, an
            // empty string is returned.
            process.destroyForcibly()
        } catch (_: Exception) {
        }
        return captured
    }

    private fun readTail(file: File, maxBytes: Int): String {
        if (!file.exists() || file.length() == 0L) return ""
        // A file at or under the limit is read whole.
        if (file.length() <= maxBytes) return file.readText()
        return RandomAccessFile(file, "r").use { randomAccess ->
            randomAccess.seek(randomAccess.length() - maxBytes)
            val bytes = ByteArray(maxBytes)
            randomAccess.readFully(bytes)
            val firstLine = bytes.indexOf('\n'.code.toByte())
            // For a 3 MiB file with a 2 MiB limit, reading starts at byte 1 MiB, and everything up
            // to the first newline is dropped as a partial line. If there is no newline, or it is
            // the last byte, all the bytes are kept.
            val start = if (firstLine >= 0 && firstLine < bytes.lastIndex) firstLine + 1 else 0
            String(bytes, start, bytes.size - start, Charsets.UTF_8)
        }
    }
}
