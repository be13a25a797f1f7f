/*
 * Sends a request over a chosen route and returns the response; may throw IOException or
 * NoSuchAlgorithmException.
 */
package com.soltanex

import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlin.jvm.Throws

interface ProtectedApiTransport {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun execute(route: ProtectedApiRoute, request: ProtectedApiRequest): ProtectedApiResponse
}
