package com.soltanex

/** Sealed result of a link-code exchange, mapped from the HTTP status + `error` body. */
sealed class LinkCodeResult(val label: String) {
    data class Linked(val ownerUserId: Long, val rebound: Boolean) : LinkCodeResult("linked")
    /**
     * Failure labels equal the server `error` strings that parse matches. Network has no server
     * string.
     */
    data object BadCode : LinkCodeResult("bad_code")
    data object BadDevice : LinkCodeResult("bad_device")
    data object NotFound : LinkCodeResult("code_not_found")
    data object RateLimited : LinkCodeResult("rate_limited")
    data object Network : LinkCodeResult("network")
}
