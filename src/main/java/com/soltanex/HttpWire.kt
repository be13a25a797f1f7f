/*
 * Turns a fully buffered raw HTTP response into a ProtectedApiResponse. parse finds the blank line
 * that ends the headers and reads the status code and lowercased headers. It then unframes the
 * body, either by chunked decoding or by trimming to Content-Length, and undoes any gzip content
 * encoding through gunzip. Size limits from ProtectedApiPolicy are checked on the headers, the
 * unframed body and the decompressed output, and any malformed or oversized input raises
 * IOException.
 */
package com.soltanex

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.zip.GZIPInputStream

object HttpWire {
  @Throws(IOException::class)
  @JvmStatic
  fun parse(raw: ByteArray, route: ProtectedApiRoute): ProtectedApiResponse {
    val split = findHeaderBoundary(raw)
    if (split < 0) throw IOException("incomplete HTTP response")
    if (split > ProtectedApiPolicy.MAX_HEADER_BYTES) throw IOException("HTTP headers too large")
    val head = String(raw, 0, split, StandardCharsets.ISO_8859_1)
    val lines = head.split("\r\n")
    // The status is the second space-separated token of the first line, so "HTTP/1.1 204 No
    // Content" gives 204.
    val status = lines.firstOrNull()?.split(' ')?.getOrNull(1)?.toIntOrNull() ?: throw IOException("invalid HTTP status")
    // Lines without a colon, or starting with one, are dropped, and toMap keeps the last value
    // when a header name repeats.
    val headers = lines.drop(1).mapNotNull { line ->
      val idx = line.indexOf(':')
      if (idx <= 0) null else line.substring(0, idx).trim().lowercase(Locale.ROOT) to line.substring(idx + 1).trim()
    }.toMap()
    // Skips the four CRLFCRLF bytes that findHeaderBoundary points at.
    val body = raw.copyOfRange(split + 4, raw.size)
    val decodedBody = if (headers["transfer-encoding"]?.contains("chunked", ignoreCase = true) == true) {
      decodeChunked(body)
    } else {
      val announced = headers["content-length"]?.toIntOrNull()
      if (announced != null) {
        if (body.size < announced) throw IOException("truncated HTTP body")
        // Bytes past the announced length are discarded, so announced 5 with 8 bytes present keeps
        // the first 5.
        body.copyOf(announced)
      } else body
    }
    if (decodedBody.size > ProtectedApiPolicy.MAX_RESPONSE_BYTES) throw IOException("HTTP body too large")
    val wireBytes = when (headers["content-encoding"]?.trim()?.lowercase(Locale.ROOT)) {
      "identity", "", null -> decodedBody
      "gzip", "x-gzip" -> gunzip(decodedBody, ProtectedApiPolicy.MAX_RESPONSE_BYTES)
      else -> throw IOException("unsupported content encoding")
    }
    return ProtectedApiResponse(status, wireBytes, route, ApiResponseDiag.allowlisted(headers))
  }

  @Throws(IOException::class)
  @JvmStatic
  fun gunzip(input: ByteArray, limit: Int): ByteArray {
    // Initial capacity is four times the input but at least 16 KiB, capped at limit, so a
    // 1000-byte input with a 1 MiB limit starts at 16384.
    val output = ByteArrayOutputStream(minOf(limit, maxOf(input.size * 4, 16 * 1024)))
    GZIPInputStream(ByteArrayInputStream(input)).use { gzip ->
      val buffer = ByteArray(8 * 1024)
      var total = 0
      while (true) {
        val n = gzip.read(buffer)
        if (n < 0) break
        total += n
        // The limit is checked before writing, so the output never grows past limit.
        if (total > limit) throw IOException("HTTP body too large")
        output.write(buffer, 0, n)
      }
    }
    return output.toByteArray()
  }

  private fun findHeaderBoundary(raw: ByteArray): Int {
    // For input shorter than 4 bytes the range is empty and the result is -1.
    for (i in 0..raw.size - 4) {
      if (raw[i] == 13.toByte() && raw[i + 1] == 10.toByte() && raw[i + 2] == 13.toByte() && raw[i + 3] == 10.toByte()) return i
    }
    return -1
  }

  @Throws(IOException::class)
  private fun decodeChunked(input: ByteArray): ByteArray {
    var offset = 0
    val output = ByteArrayOutputStream()
    while (true) {
      val lineEnd = findCrlf(input, offset)
      if (lineEnd < 0) throw IOException("invalid chunk header")
      // Chunk extensions after ';' are ignored, so "1a;ext=1" gives size 26.
      val sizeText = String(input, offset, lineEnd - offset, StandardCharsets.US_ASCII).substringBefore(';').trim()
      val size = sizeText.toIntOrNull(16) ?: throw IOException("invalid chunk size")
      offset = lineEnd + 2
      // The loop stops at the zero-size chunk, and any trailer headers after it are not read.
      if (size == 0) break
      // Requiring room for the data plus its CRLF keeps the index reads on the ending check inside
      // the array.
      if (offset + size + 2 > input.size) throw IOException("truncated chunk")
      output.write(input, offset, size)
      offset += size
      if (input[offset] != 13.toByte() || input[offset + 1] != 10.toByte()) throw IOException("invalid chunk ending")
      offset += 2
    }
    return output.toByteArray()
  }

  private fun findCrlf(input: ByteArray, from: Int): Int {
    for (i in from until input.size - 1) {
      if (input[i] == 13.toByte() && input[i + 1] == 10.toByte()) return i
    }
    return -1
  }
}
