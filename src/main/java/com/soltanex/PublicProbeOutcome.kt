/*
 * Classifies one public probe's result; each outcome carries a log marker, and only HTTP_STATUS
 * can prove the link.
 */
package com.soltanex

internal enum class PublicProbeOutcome(
    val marker: String,
    val provesLink: Boolean,
) {
    HTTP_STATUS("http_status", true),
    DNS_FAIL("dns_fail", false),
    CONNECT_FAIL("connect_fail", false),
    TLS_FAIL("tls_fail", false),
    TIMEOUT("timeout", false),
    ERROR("error", false),
    SKIPPED("skipped", false),
}
