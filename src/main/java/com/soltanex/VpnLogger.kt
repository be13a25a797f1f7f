/*
 * Sends each log line to logcat and, once a file is set, also appends it to a text file in the
 * cache directory, prefixed with a time and a level or component tag. Until init runs, logFile is
 * null and messages reach only logcat. Every logging method holds the object's lock, appends its
 * line and then calls rotateIfNeeded. That method checks the size once every 64 calls and trims an
 * oversized file to about its last 1 MB. init also clears this log and two sibling logs when they
 * were last modified more than 24 hours ago.
 */
package com.soltanex

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Centralized logging for VPNR.
 * Writes to file and logcat for easy debugging.
 * Auto-clears logs older than 24 hours on init.
 */
object VpnLogger {
    private const val TAG = "VPNR"
    /**
     * Null until init; while null, the logging methods write only to logcat and getLogContent
     * returns its placeholder text.
     */
    private var logFile: File? = null
    // Not thread-safe: read only inside the synchronized logging methods, which also keep appends
    // out of a rotation's read and rewrite.
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private const val MAX_LOG_SIZE = 2L * 1024 * 1024 // 2 MB
    private const val KEEP_LOG_SIZE = 1L * 1024 * 1024 // 1 MB — keep latest ~1 MB on rotate
    private const val MAX_LOG_AGE_MS = 24 * 60 * 60 * 1000L // 24 hours
    /**
     * Size is checked only on every 64th write, so the file can pass 2 MB by up to 63 more entries
     * before it is trimmed.
     */
    private const val ROTATE_CHECK_EVERY = 64

    @Volatile
    private var writeCounter = 0

    /**
     * Stale logs are cleared first, then rotation is forced, so an oversized file left from an
     * earlier run is trimmed before the start banner is appended.
     */
    fun init(cacheDir: File) {
        logFile = File(cacheDir, "vpnr_debug.log")
        clearIfOlderThan24h()
        rotateIfNeeded(force = true)
        logFile?.appendText("=== VPNR Debug Log Started ${Date()} ===\n")
        i("Logger initialized")
    }

    /** Call where context is available to ensure logger is ready (idempotent). */
    fun ensureInitialized(cacheDir: File) {
        if (logFile == null) {
            init(cacheDir)
        }
    }

    private fun clearIfOlderThan24h() {
        val f = logFile ?: return
        try {
            if (!f.exists()) return
            val ageMs = System.currentTimeMillis() - f.lastModified()
            if (ageMs > MAX_LOG_AGE_MS) {
                // Replaces the whole content with one header line giving the old size and age;
                // e.g. a 3 MB file that is 30 hours old gives "was 3072KB, 30h old".
                f.writeText("=== Log cleared (was ${f.length() / 1024}KB, ${ageMs / 3600000}h old) ===\n")
            }
            // Also clear other stale log files
            f.parentFile?.let { dir ->
                listOf("hev.log", "vpnr_net.log").forEach { name ->
                    val extra = File(dir, name)
                    if (extra.exists() && (System.currentTimeMillis() - extra.lastModified()) > MAX_LOG_AGE_MS) {
                        extra.writeText("")
                    }
                }
            }
        } catch (_: Throwable) {}
    }

    @Synchronized
    private fun rotateIfNeeded(force: Boolean = false) {
        val f = logFile ?: return
        if (!force) {
            // Forced calls skip the counter, so init's check does not advance or reset the
            // 64-write cycle.
            writeCounter++
            if (writeCounter < ROTATE_CHECK_EVERY) return
            writeCounter = 0
        }
        try {
            if (!f.exists() || f.length() <= MAX_LOG_SIZE) return
            // Keep the last KEEP_LOG_SIZE bytes, starting after the first newline.
            val raf = RandomAccessFile(f, "r")
            val sz = raf.length()
            // Rotation runs only when sz exceeds 2 MB, so skip is always above 1 MB and the buffer
            // receives exactly the last 1,048,576 bytes.
            val skip = sz - KEEP_LOG_SIZE
            raf.seek(skip)
            val buf = ByteArray(KEEP_LOG_SIZE.toInt())
            raf.readFully(buf)
            raf.close()
            val firstNl = buf.indexOf('\n'.code.toByte())
            // Dropping bytes up to the first newline keeps a partial line from opening the file;
            // with no newline, or one only at the last byte, the whole buffer is kept.
            val trimmed = if (firstNl >= 0 && firstNl < buf.size - 1) buf.copyOfRange(firstNl + 1, buf.size) else buf
            f.writeBytes(trimmed)
            f.appendText("=== Log rotated at ${Date()} (was ${sz / 1024} KB) ===\n")
        } catch (_: Throwable) {
            // Best-effort: do not crash logging. Reset file so disk is not wasted.
            try {
                // Any failure during the trim discards the whole log in favour of this single
                // line.
                f.writeText("=== Log rotation failed, file truncated at ${Date()} ===\n")
            } catch (_: Throwable) {}
        }
    }

    @Synchronized
    fun d(message: String) {
        val time = dateFormat.format(Date())
        Log.d(TAG, message)
        logFile?.appendText("[$time] D: $message\n")
        rotateIfNeeded()
    }

    @Synchronized
    fun i(message: String) {
        val time = dateFormat.format(Date())
        Log.i(TAG, message)
        logFile?.appendText("[$time] I: $message\n")
        rotateIfNeeded()
    }

    @Synchronized
    fun w(message: String) {
        val time = dateFormat.format(Date())
        Log.w(TAG, message)
        logFile?.appendText("[$time] W: $message\n")
        rotateIfNeeded()
    }

    @Synchronized
    fun e(message: String, throwable: Throwable? = null) {
        val time = dateFormat.format(Date())
        Log.e(TAG, message, throwable)
        logFile?.appendText("[$time] E: $message\n")
        // A throwable adds two indented lines, its message and the full stack trace, to the file.
        throwable?.let {
            logFile?.appendText("    Exception: ${it.message}\n")
            logFile?.appendText("    Stack: ${it.stackTraceToString()}\n")
        }
        rotateIfNeeded()
    }

    // Specific logging methods for different components
    @Synchronized
    fun network(message: String) {
        val time = dateFormat.format(Date())
        Log.d("VPNR-NET", message)
        logFile?.appendText("[$time] NET: $message\n")
        rotateIfNeeded()
    }

    @Synchronized
    fun xray(message: String) {
        val time = dateFormat.format(Date())
        Log.d("VPNR-XRAY", message)
        logFile?.appendText("[$time] XRAY: $message\n")
        rotateIfNeeded()
    }

    @Synchronized
    fun tun(message: String) {
        val time = dateFormat.format(Date())
        Log.d("VPNR-TUN", message)
        logFile?.appendText("[$time] TUN: $message\n")
        rotateIfNeeded()
    }

    @Synchronized
    fun hev(message: String) {
        val time = dateFormat.format(Date())
        Log.d("VPNR-HEV", message)
        logFile?.appendText("[$time] HEV: $message\n")
        rotateIfNeeded()
    }

    @Synchronized
    fun socket(message: String) {
        val time = dateFormat.format(Date())
        Log.d("VPNR-SOCK", message)
        logFile?.appendText("[$time] SOCK: $message\n")
        rotateIfNeeded()
    }

    fun getLogContent(): String {
        return logFile?.readText() ?: "No logs available"
    }
}
