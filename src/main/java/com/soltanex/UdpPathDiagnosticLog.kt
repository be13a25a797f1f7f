/*
 * Keeps a size-bounded text log in the app cache directory, holding engine lines that carry the
 * [VPNR_XUDP] marker and app control stages, and writes nothing unless
 * BuildConfig.INTERNAL_DIAGNOSTICS is set. Both writers go through append, which first trims the
 * file through rotateIfNeeded and then adds one timestamped single-line entry. All public entry
 * points are synchronized on the object, so appends, rotations and readTail never interleave.
 */
package com.soltanex

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile

/**
 * Internal VPNR_XUDP and app control lines only.
 */
object UdpPathDiagnosticLog {
    const val FILE_NAME = "udp_path_diag.log"
    /**
     * Once the file reaches 4 MiB, rotation cuts it back to roughly its last 2 MiB (KEEP_BYTES),
     * so it grows again from about half the limit.
     */
    private const val MAX_BYTES = 4L * 1024 * 1024
    private const val KEEP_BYTES = 2 * 1024 * 1024
    /**
     * Counted in characters after CR and LF are flattened, so one entry's text is at most 2048
     * characters, which can be more bytes in UTF-8.
     */
    private const val MAX_LINE_CHARS = 2048

    @Synchronized
    fun recordEngineLine(context: Context, line: String) {
        if (!BuildConfig.INTERNAL_DIAGNOSTICS) return
        if (!isEngineMarker(line)) return
        append(context, "ENGINE", line)
    }

    @JvmStatic
    fun isEngineMarker(line: String): Boolean = line.contains("[VPNR_XUDP]")

    @Synchronized
    fun recordControl(context: Context, stage: String) {
        if (!BuildConfig.INTERNAL_DIAGNOSTICS) return
        // Stage names must be 1 to 48 uppercase letters, digits or underscores; anything else,
        // such as "warmup", is dropped silently instead of logged.
        val safeStage = stage.takeIf { it.matches(Regex("[A-Z0-9_]{1,48}")) } ?: return
        append(context, "APP", "stage=$safeStage version=397")
    }

    // Synchronized with the writers, so a rotation cannot shrink the file between its length and
    // the read.
    @Synchronized
    fun readTail(context: Context, maxBytes: Int = KEEP_BYTES): String {
        val file = File(context.cacheDir, FILE_NAME)
        if (!file.isFile || file.length() == 0L) return ""
        return try {
            // Reads at most maxBytes from the end; for example, a 3 MB file with the default limit
            // reads the last 2,097,152 bytes.
            val readBytes = minOf(file.length(), maxBytes.toLong()).toInt()
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(file.length() - readBytes)
                val bytes = ByteArray(readBytes)
                raf.readFully(bytes)
                // Skip a partial first line when the tail starts mid-file.
                val firstNewline = bytes.indexOf('\n'.code.toByte())
                val start = if (file.length() > readBytes && firstNewline >= 0) firstNewline + 1 else 0
                String(bytes, start, bytes.size - start, Charsets.UTF_8)
            }
        } catch (error: Exception) {
            "udp_path_diag read failed: ${error.javaClass.simpleName}"
        }
    }

    private fun append(context: Context, source: String, rawLine: String) {
        val file = File(context.cacheDir, FILE_NAME)
        rotateIfNeeded(file)
        // Flattening CR and LF keeps each entry on one line, which both tail readers rely on when
        // they cut at the first newline.
        val line = rawLine
            .replace('\r', ' ')
            .replace('\n', ' ')
            .take(MAX_LINE_CHARS)
        file.appendText(
            "epoch_ms=${System.currentTimeMillis()} mono_ms=${SystemClock.elapsedRealtime()} " +
                "source=$source $line\n",
            Charsets.UTF_8
        )
    }

    private fun rotateIfNeeded(file: File) {
        // Rotation only runs once the file has reached MAX_BYTES, and MAX_BYTES is larger than
        // KEEP_BYTES, so the seek below never goes negative.
        if (!file.isFile || file.length() < MAX_BYTES) return
        try {
            val tail = RandomAccessFile(file, "r").use { raf ->
                raf.seek(file.length() - KEEP_BYTES)
                val bytes = ByteArray(KEEP_BYTES)
                raf.readFully(bytes)
                // Drops the partial line at the 2 MiB boundary; if the kept slice holds no newline
                // at all, the whole slice is kept.
                val start = bytes.indexOf('\n'.code.toByte()).takeIf { it >= 0 }?.plus(1) ?: 0
                bytes.copyOfRange(start, bytes.size)
            }
            file.writeBytes(tail)
        } catch (_: Exception) {
            // If reading or rewriting fails, the log is emptied, so the next append starts from
            // zero instead of growing past the limit.
            file.writeText("")
        }
    }
}
