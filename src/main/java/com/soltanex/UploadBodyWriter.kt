/*
 * When there is no trace, writes the body in one call. When a trace is given, writes 8 KiB chunks,
 * records the bytes queued so far and timestamps each chunk. A daemon watchdog polls the timestamp
 * and, if no chunk finishes within stallMs, sets trace.stalled and calls abort once.
 */
package com.soltanex

import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic

/** Writes the body in chunks; with a trace, a watchdog aborts when progress stalls. */
object UploadBodyWriter {
    @Throws(IOException::class)
    @JvmStatic
    fun write(out: OutputStream, body: ByteArray, trace: ApiUploadTrace?, stallMs: Long, abort: () -> Unit) {
        if (trace == null) {
            out.write(body)
            return
        }
        val lastProgressNs = AtomicLong(System.nanoTime())
        val done = AtomicBoolean(false)
        val watchdog = Thread({
            while (!done.get()) {
                // Polls every 250 ms at most, or sooner when stallMs is shorter; an interrupt
                // during sleep ends the watchdog.
                try { Thread.sleep(minOf(250L, stallMs)) } catch (_: InterruptedException) { return@Thread }
                // nanoTime is in nanoseconds, so stallMs 5,000 means 5,000,000,000 ns. done is
                // checked again so a write that has just finished is not aborted.
                if (!done.get() && System.nanoTime() - lastProgressNs.get() > stallMs * 1_000_000L) {
                    trace.stalled = true
                    abort()
                    return@Thread
                }
            }
        }, "vpnr-upload-watchdog").apply { isDaemon = true }
        watchdog.start()
        var offset = 0
        try {
            while (offset < body.size) {
                val count = minOf(CHUNK_BYTES, body.size - offset)
                out.write(body, offset, count)
                offset += count
                // Example: a 20,000-byte body records 8,192, then 16,384, then 20,000.
                trace.queued = offset
                lastProgressNs.set(System.nanoTime())
            }
            out.flush()
        } finally {
            // Runs even when a write throws, so the watchdog stops in every case.
            done.set(true)
            watchdog.interrupt()
        }
    }

    private const val CHUNK_BYTES = 8 * 1024
}
