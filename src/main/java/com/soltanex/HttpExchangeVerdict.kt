/*
 * Bundles HTTP status, link reachability and a PayloadVerdict into one value.
 */
package com.soltanex

data class HttpExchangeVerdict(
    val status: Int,
    val linkReachable: Boolean,
    val payload: PayloadVerdict
)
