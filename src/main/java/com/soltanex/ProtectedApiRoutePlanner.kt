/*
 * Turns a request and a network mode into a plan, and may throw URISyntaxException.
 */
package com.soltanex

import java.net.URISyntaxException
import kotlin.jvm.Throws

fun interface ProtectedApiRoutePlanner {
    @Throws(URISyntaxException::class)
    fun plan(request: ProtectedApiRequest, mode: ApiNetworkMode): ProtectedApiPlan
}
