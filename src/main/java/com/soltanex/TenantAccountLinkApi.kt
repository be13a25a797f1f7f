/*
 * Calls the tenant's account-link endpoints under /api/apk/account/. Start, preview and confirm
 * each need a non-blank app session, such as the one bootstrap returns, and send it as
 * X-App-Session. Every call goes through request, which adds the tenant header, parses the JSON
 * body and turns any non-2xx status, unlisted error code or unparsable body into
 * AccountLinkApiException.
 */
package com.soltanex

import java.net.URLEncoder
import org.json.JSONObject

/** Authenticated explicit-link transport. */
class TenantAccountLinkApi(
  private val client: ProtectedApiClient,
  private val tenant: Tenant,
  private val hwid: String
) {
  /**
   * An empty token leaves out the session header, so bootstrap and capability are sent with only
   * X-Tenant.
   */
  private fun request(path: String, method: String, token: String = "", body: JSONObject? = null): JSONObject {
    val headers = buildMap {
      put("X-Tenant", tenant.id)
      if (token.isNotEmpty()) put("X-App-Session", token)
    }
    // The lambda accepts statuses 200 through 499; a null result from the client becomes an
    // exception with code 0.
    val response = client.request(
      ProtectedApiRequest(
        method = method,
        path = "/api/apk/account/" + path,
        hwid = hwid,
        body = body?.toString()?.toByteArray() ?: ByteArray(0),
        contentType = "application/json",
        headers = headers
      )
    ) { it.code in 200..499 } ?: throw AccountLinkApiException(0)
    // Only known application error codes are passed on; anything else is a generic failure.
    val json = runCatching { JSONObject(response.bodyText()) }.getOrNull()
    // Example: a 403 with {"error":"expired"} throws (403, "expired"), while {"error":"banned"} or
    // a body that is not JSON throws (403, "request_failed").
    if (response.code !in 200..299) {
      val code = json?.optString("error")?.takeIf {
        it in setOf(
          "expired", "manual_support_required", "ambiguous_support", "unauthorized"
        )
      } ?: "request_failed"
      throw AccountLinkApiException(response.code, code)
    }
    // A 2xx status whose body is not a JSON object is still a failure.
    return json ?: throw AccountLinkApiException(response.code, "invalid_response")
  }

  /**
   * Any exception, including network errors and non-2xx statuses, yields false, and only a JSON
   * boolean true enables the link: the string "true" gives false.
   */
  fun capability(): Boolean = runCatching {
    request("link/capability", "GET").opt("explicit_link_enabled") == true
  }.getOrDefault(false)

  /**
   * A missing, blank or over-2048-character app_session is reported as a 401 failure.
   */
  fun bootstrap(): String = request("session/bootstrap", "POST")
    .optString("app_session").takeIf { it.isNotBlank() && it.length <= 2048 }
    ?: throw AccountLinkApiException(401)

  fun start(provider: String, appSession: String): AccountLinkStart {
    // Unknown providers or a blank session fail with IllegalArgumentException before any request
    // is made.
    require(provider in setOf("vk", "google", "yandex", "telegram"))
    require(appSession.isNotBlank())
    val json = request("link/start", "POST", appSession, JSONObject().put("provider", provider))
    // The link session is capped at 2048 characters, the same bound as the app session.
    val session = json.optString("link_session").takeIf { it.isNotBlank() && it.length <= 2048 }
    val url = json.optString("oauth_url")
    // Hand out only an authorization URL allowed for this tenant, provider and session.
    if (session == null || !AccountLinkUrls.allowed(tenant, provider, url, session)) {
      throw AccountLinkApiException(200, "invalid_authorization_url")
    }
    return AccountLinkStart(session, url)
  }

  fun preview(session: String, appSession: String): AccountLinkPreview {
    require(session.isNotBlank() && appSession.isNotBlank())
    // The session travels in the query string, so it is URL-encoded; a '+' becomes %2B instead of
    // being read as a space.
    val encoded = URLEncoder.encode(session, "UTF-8")
    return AccountLinkPreview.parse(request("link/preview?session=$encoded", "GET", appSession))
  }

  /**
   * Returns the primary owner id from the server; failures carry status 200 because the HTTP
   * exchange itself succeeded.
   */
  fun confirm(session: String, keeperChoice: Long?, appSession: String): Long {
    require(session.isNotBlank() && appSession.isNotBlank())
    val body = JSONObject().put("link_session", session)
      .apply { keeperChoice?.let { require(it > 0); put("keeper_choice", it) } }
    // keeper_choice is sent only when given, and a non-positive value fails before the request.
    val json = request("link/confirm", "POST", appSession, body)
    // Never claim success from a missing, false or malformed server response.
    if (json.opt("ok") != true) {
      val code = json.optString("error")
        .takeIf { it in setOf("manual_support_required", "ambiguous_support") }
        ?: "not_confirmed"
      throw AccountLinkApiException(200, code)
    }
    // primary_owner must be a positive Int or Long: 0, a string "5" or a decimal 3.0 all throw
    // invalid_response.
    return positiveId(json.opt("primary_owner"))
      ?: throw AccountLinkApiException(200, "invalid_response")
  }
}
