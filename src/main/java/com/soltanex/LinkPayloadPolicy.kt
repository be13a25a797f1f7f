package com.soltanex

/**
 * Pure classification of an HTTP exchange with a management endpoint.
 *
 * This is LINK EVIDENCE ONLY — it never proves physical connectivity.
 * Payload-invalid answers trigger re-evaluation.
 */
object LinkPayloadPolicy {

    /**
     * Inclusive bounds of a real HTTP status. Anything else, e.g. 0 or 600, is not an answer.
     */
    const val MIN_HTTP_STATUS = 100
    const val MAX_HTTP_STATUS = 599

    const val PAYLOAD_OK = 200

    /**
     * True when a link answer carries a USABLE payload (HTTP 200). Any
     * well-formed answer outside this set (400/401/404/5xx/…) proves the
     * endpoint is REACHABLE but its answer is not usable.
     */
    @JvmStatic
    fun payloadValid(status: Int): Boolean = classify(status).payload == PayloadVerdict.VALID

    /** Full verdict for one request/response exchange. */
    @JvmStatic
    fun classify(status: Int): HttpExchangeVerdict {
        // Out of range yields UNKNOWN, which never triggers re-evaluation.
        if (status !in MIN_HTTP_STATUS..MAX_HTTP_STATUS) {
            // Not an HTTP status at all: unknown payload, link not reachable.
            return HttpExchangeVerdict(
                status = status, linkReachable = false, payload = PayloadVerdict.UNKNOWN
            )
        }
        // Only exactly 200 is VALID. 201 or 204 are INVALID and so trigger re-evaluation.
        val validity = if (status == PAYLOAD_OK) {
            PayloadVerdict.VALID
        } else {
            PayloadVerdict.INVALID
        }
        // Every in-range status counts as reachable, 5xx included, because the server did answer.
        return HttpExchangeVerdict(
            status = status, linkReachable = true, payload = validity
        )
    }

    /** An HTTP exchange never proves a physical outage, whatever its class. */
    @JvmStatic
    fun provesPhysicalOutage(verdict: HttpExchangeVerdict): Boolean = false

    /**
     * Payload-invalid link answers (400/401/404/…) trigger re-evaluation:
     * the endpoint is alive but answered unusably.
     */
    @JvmStatic
    fun triggersReevaluation(verdict: HttpExchangeVerdict): Boolean =
        verdict.linkReachable && verdict.payload == PayloadVerdict.INVALID

    /** Single-line diagnostic marker for one exchange verdict. */
    @JvmStatic
    @JvmOverloads
    fun marker(node: String, verdict: HttpExchangeVerdict, physical: String = "none", route: String = "selectel"): String =
        "PHYS_HTTP node=$node reachable=${if (verdict.linkReachable) 1 else 0} " +
            "payload_valid=${if (verdict.payload == PayloadVerdict.VALID) 1 else 0} " +
            "status=${verdict.status} physical=$physical route=$route " +
            "payload=${verdict.payload.marker}"

}
