/*
 * Holds one API call's method, path, hwid, body, content type and account headers, which
 * ProtectedApiPolicy.validate constrains; the empty default body is the only body a GET passes.
 */
package com.soltanex

data class ProtectedApiRequest(
    val method: String,
    val path: String,
    val hwid: String,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/octet-stream",
    val headers: Map<String, String> = emptyMap(),
    val acceptGzip: Boolean = false,
    val cdnEdgeEligible: Boolean = false,
)
