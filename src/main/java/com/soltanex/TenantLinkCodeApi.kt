/*
 * Sends a complete link code to the link endpoint and maps the reply to a LinkCodeResult. An
 * incomplete code is rejected locally, and no request is made.
 */
package com.soltanex

/** Stateless submitter for a complete account-link code. */
class TenantLinkCodeApi(private val client: ProtectedApiClient, private val hwid: String) {
    fun submit(normalizedCode: String): LinkCodeResult {
        if (!LinkCodePolicy.isComplete(normalizedCode)) return LinkCodeResult.BadCode
        val response = client.post(
            path = "/api/apk/link-code",
            hwid = hwid,
            body = LinkCodePolicy.requestBody(normalizedCode, hwid),
            contentType = "application/json",
        ) { response ->
            val body = response.bodyText()
            // Counts as stopped only when the status is 403 and the body names the first label of
            // the route's TLS host. For "a.b.c", that label is "a".
            val stoppedGateway = response.code == 403 &&
                body.trim() == "API Gateway ${response.route.tlsHost.substringBefore('.')} is stopped and cannot be used"
            // The callback returns false only for an API-front route that answered stopped, 404 or
            // a gateway-failure code, and whose body still parses as Network.
            val gatewayFailure = response.route.apiFront && (stoppedGateway ||
                response.code == 404 || ProtectedApiPolicy.isGatewayFailure(response.code)
            ) && LinkCodePolicy.parse(response.code, body) == LinkCodeResult.Network
            !gatewayFailure
        }
        // Both values are null when the response is null.
        return LinkCodePolicy.parse(response?.code, response?.bodyText())
    }
}
