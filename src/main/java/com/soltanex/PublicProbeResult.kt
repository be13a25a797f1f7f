package com.soltanex

/**
 * Result of one public HTTPS probe. http_status is the only outcome that
 * proves the link; lookup/connect/TLS failures are never success.
 */
internal data class PublicProbeResult @JvmOverloads constructor(
    val node: PublicProofNode,
    val outcome: PublicProbeOutcome,
    val status: Int = -1,
    val rttMs: Long = -1L,
) {
    /**
     * HTTP_STATUS with the default status -1 still fails the 100..599 check.
     */
    val provesPublicInternet: Boolean
        get() = outcome.provesLink && status in LinkPayloadPolicy.MIN_HTTP_STATUS..LinkPayloadPolicy.MAX_HTTP_STATUS
}
