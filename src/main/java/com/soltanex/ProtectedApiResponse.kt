/*
 * Holds a response's status, raw body bytes, headers and route; bodyText decodes the body as
 * UTF-8.
 */
package com.soltanex

data class ProtectedApiResponse(
    val code: Int,
    val body: ByteArray,
    val route: ProtectedApiRoute,
    val headers: Map<String, String> = emptyMap(),
) {
    fun bodyText(): String = body.toString(Charsets.UTF_8)
}
