/*
 * Appends one JSON line per diagnostic event to an active file under the app's no-backup
 * directory, and shifts it into numbered segments once it reaches a size cap. record is
 * synchronized, so rotation and the append cannot interleave between threads of this process.
 * Caller-supplied identifiers are never written as given: mode is kept only when it is a short
 * uppercase token, and the other identifiers become truncated SHA-256 hex digests.
 */
package com.soltanex

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/** Bounded, token-only diagnostics kept in the app's no-backup directory. */
object InternalDiagnosticLog {
    private const val DIRECTORY = "internal_diagnostics"
    private const val ACTIVE = "events.jsonl"
    /**
     * 512 KiB, which is 524288 bytes. The size is checked before each append, so a segment can
     * pass the cap by one line.
     */
    private const val MAX_SEGMENT_BYTES = 512L * 1024L
    /**
     * This counts the active file plus segments .1, .2 and .3, so at most four files exist.
     */
    private const val SEGMENT_COUNT = 4

    data class Event(
        val code: Code, val generation: Long, val phase: VpnRuntimeState.Phase,
        val mode: String? = null, val configHash: String? = null,
        val networkHandle: String? = null, val sessionId: String? = null,
        val uploadEndpointId: String? = null, val downloadEndpointId: String? = null,
    )

    enum class Code {
        SERVICE_CREATED, COMMAND_ACCEPTED, COMMAND_IGNORED, PHASE_FAILED,
        CLEANUP_STARTED, CLEANUP_FINISHED, GOAWAY, UNEXPECTED_EOF,
        FALLBACK_BLOCKED,
    }

    /** Does nothing unless BuildConfig.INTERNAL_DIAGNOSTICS is set. */
    @Synchronized
    fun record(context: Context, event: Event) {
        if (!BuildConfig.INTERNAL_DIAGNOSTICS) return
        val directory = File(context.noBackupFilesDir, DIRECTORY)
        // If the directory cannot be created, the event is dropped without an error.
        if (!directory.exists() && !directory.mkdirs()) return
        val active = File(directory, ACTIVE)
        // Rotation runs before the append, so a line that would follow a full file starts a fresh
        // active file.
        rotateIfNeeded(directory, active)
        val json = JSONObject()
            .put("ts_ms", System.currentTimeMillis())
            .put("code", event.code.name)
            .put("generation", event.generation)
            .put("phase", event.phase.name)
            .put("version_code", 397)
            .put("source_commit", "67d87a8eab30d2d4475a48b44174b2a22045d7c5")
            .put("source_tree", "5fe495ed0efd284cef7ed525f003cf3b6c8f7560")
            .put("native_source_commit", "402284332bbbce7246c03b4842bb0d53086e7a98")
            .put("native_sha256", "FC598910CCCD2CFD47F4B92C3D64FE1ACA4CA0A677B2088C75F657D160C4A006")
        putToken(json, "mode", event.mode)
        putHash(json, "config_hash", event.configHash)
        putHash(json, "network_hash", event.networkHandle)
        putHash(json, "session_hash", event.sessionId)
        putHash(json, "upload_endpoint_hash", event.uploadEndpointId)
        putHash(json, "download_endpoint_hash", event.downloadEndpointId)
        active.appendText(json.toString() + "\n", Charsets.UTF_8)
    }

    private fun putToken(json: JSONObject, key: String, value: String?) {
        // The whole string must match. "WIFI_5G" is kept, while "wifi" or a 33-character value is
        // dropped. Null leaves the key out.
        if (value?.matches(Regex("[A-Z0-9_]{1,32}")) == true) json.put(key, value)
    }

    private fun putHash(json: JSONObject, key: String, value: String?) {
        if (value.isNullOrEmpty()) return
        // The first 12 digest bytes become 24 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .take(12).joinToString("") { "%02x".format(it) }
        json.put(key, digest)
    }

    private fun rotateIfNeeded(directory: File, active: File) {
        if (!active.exists() || active.length() < MAX_SEGMENT_BYTES) return
        // The oldest segment is removed first so that the last rename has a free target.
        File(directory, "$ACTIVE.${SEGMENT_COUNT - 1}").delete()
        // The loop counts down so that each segment moves into a slot that has already been
        // vacated: .2 moves to .3, then .1 moves to .2.
        for (index in SEGMENT_COUNT - 2 downTo 1) {
            File(directory, "$ACTIVE.$index").takeIf(File::exists)?.renameTo(File(directory, "$ACTIVE.${index + 1}"))
        }
        active.renameTo(File(directory, "$ACTIVE.1"))
    }
}
