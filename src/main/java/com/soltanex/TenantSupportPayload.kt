/*
 * Builds a support-ticket request body in memory. toMultipart writes each field through the local
 * part helper into one byte buffer, closes it with the final boundary and returns the bytes with a
 * matching content type.
 */
package com.soltanex

import java.io.ByteArrayOutputStream

/** A support ticket for POST /api/apk/support-ticket, sent as multipart/form-data. */
class TenantSupportPayload(
    val message: String,
    val deviceInfo: String,
    val logs: String?,
    val screenshot: ByteArray?,
    val appVersion: String,
    val platform: String,
) {
    class Multipart(val body: ByteArray, val contentType: String)

    /** Text fields first, then the logs and the JPEG screenshot as files when present. */
    fun toMultipart(boundary: String): Multipart {
        val out = ByteArrayOutputStream()
        fun part(name: String, bytes: ByteArray, type: String = "text/plain; charset=utf-8", file: String? = null) {
            val disposition = "form-data; name=\"$name\"" + (file?.let { "; filename=\"$it\"" } ?: "")
            // Each part is the boundary line, its headers, a blank line, the raw bytes and a CRLF;
            // the boundary must not occur inside any field's bytes.
            out.write("--$boundary\r\nContent-Disposition: $disposition\r\nContent-Type: $type\r\n\r\n".toByteArray(Charsets.UTF_8))
            out.write(bytes)
            out.write("\r\n".toByteArray(Charsets.UTF_8))
        }
        part("message", message.toByteArray(Charsets.UTF_8))
        part("device_info", deviceInfo.toByteArray(Charsets.UTF_8))
        part("app_version", appVersion.toByteArray(Charsets.UTF_8))
        part("platform", platform.toByteArray(Charsets.UTF_8))
        logs?.let { part("logs", it.toByteArray(Charsets.UTF_8), file = "logs.txt") }
        screenshot?.let { part("screenshot", it, "image/jpeg", "screenshot.jpg") }
        /**
         * The closing delimiter carries two trailing dashes; without it a parser treats the body
         * as unfinished.
         */
        out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        return Multipart(out.toByteArray(), "multipart/form-data; boundary=$boundary")
    }
}
