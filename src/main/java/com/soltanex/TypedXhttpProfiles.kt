/*
 * Turns entries of a JSON servers array into validated TypedXhttpProfile values and renders them
 * as xray stream settings text, log markers and a JSON round-trip form. selectResult parses the
 * array, finds the first entry whose uidOf matches, and hands it to compileResult. compileResult
 * runs its checks in a fixed order and returns either the first Reject that applies or a Compiled
 * profile. streamSettings branches on network to build an XHTTP or WebSocket fragment. encode
 * writes a profile under the keys compileResult reads, so decode rebuilds it by compiling it
 * again, which re-applies every check.
 */
package com.soltanex

import java.security.NoSuchAlgorithmException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Compiles typed XHTTP/WebSocket server profiles from the app servers payload and renders
 * their xray stream settings fragments.
 */
object TypedXhttpProfiles {
  /**
   * Reasons an entry is refused; blockedMarker prints the name in lowercase, so NO_REALITY_KEY
   * appears as no_reality_key.
   */
  enum class Reject {
    NOT_FOUND,
    NOT_XHTTP,
    INVALID_ENDPOINT,
    INVALID_PATH,
    NO_TLS_IDENTITY,
    NO_REALITY_KEY,
    UNKNOWN_SECURITY,
    UNKNOWN_NETWORK,
    UNKNOWN_PERSONAL_PROFILE,
  }

  /**
   * Outcome of compiling one entry; Refused carries the uid so a blocked marker can name the entry
   * even without a profile.
   */
  sealed class Result {
    data class Compiled(val profile: TypedXhttpProfile) : Result()
    data class Refused(val uid: String, val reason: Reject) : Result()

    fun profileOrNull(): TypedXhttpProfile? = (this as? Compiled)?.profile
  }

  const val NETWORK_XHTTP = "xhttp"
  const val NETWORK_WS = "ws"

  const val SECURITY_REALITY = "reality"
  const val SECURITY_TLS = "tls"

  /**
   * Used when the entry has no non-empty "mode" string.
   */
  const val DEFAULT_MODE = "packet-up"

  // The explicit uid wins; without one the uid falls back to "host:port".
  @JvmStatic fun uidOf(server: JSONObject): String =
    (server.opt("uid") as? String)?.trim()?.takeIf { it.isNotEmpty() }
      ?: "${((server.opt("host") as? String)?.trim() ?: "")}:${port(server)}"

  /**
   * Selects the server whose uid matches [uid] from the app servers payload and compiles it.
   */
  @JvmStatic fun selectResult(appServersJson: String, uid: String): Result {
    // Trimmed so a padded argument still matches the trimmed value from uidOf; an empty uid is
    // refused at once.
    val wanted = uid.trim()
    if (wanted.isEmpty()) return Result.Refused(wanted, Reject.NOT_FOUND)
    // A payload that is not a JSON array gives the same NOT_FOUND as a missing uid, so callers
    // cannot tell the two apart.
    val servers =
      runCatching { JSONArray(appServersJson) }.getOrElse { return Result.Refused(wanted, Reject.NOT_FOUND) }
    for (index in 0 until servers.length()) {
      // Non-object elements are skipped; the first match is compiled and returned, so later
      // entries with the same uid are never reached.
      val server = servers.optJSONObject(index) ?: continue
      if (uidOf(server) == wanted) return compileResult(server)
    }
    return Result.Refused(wanted, Reject.NOT_FOUND)
  }

  @JvmStatic fun select(appServersJson: String, uid: String): TypedXhttpProfile? =
    selectResult(appServersJson, uid).profileOrNull()

  /**
   * Checks run in order and the first failure decides the reason: an xhttp entry with an empty
   * host and no sni is refused as INVALID_ENDPOINT, not NO_TLS_IDENTITY.
   */
  @JvmStatic fun compileResult(server: JSONObject): Result {
    val uid = uidOf(server)
    // "transport" must be xhttp in any letter case even for WebSocket routes; the route kind comes
    // from the separate "network" field.
    val transport = (server.opt("transport") as? String)?.trim().orEmpty()
    if (!transport.equals(NETWORK_XHTTP, ignoreCase = true)) {
      return Result.Refused(uid, Reject.NOT_XHTTP)
    }
    val host = (server.opt("host") as? String)?.trim().orEmpty()
    // A missing or non-numeric port becomes 443, and toInt truncates fractions, so 8443.9 gives
    // 8443; 0 or 70000 then fail the range check.
    val port = port(server)
    val ip = (server.opt("ip") as? String)?.trim().orEmpty()
    if (host.isEmpty() || port !in 1..65535) {
      return Result.Refused(uid, Reject.INVALID_ENDPOINT)
    }
    // A non-empty `ip` must be a numeric IPv4 address; anything else is refused.
    if (ip.isNotEmpty() && !DirectEndpointPolicy.isNumericIpv4(ip)) {
      return Result.Refused(uid, Reject.INVALID_ENDPOINT)
    }
    val path = (server.opt("path") as? String)?.trim().orEmpty()
    // An empty path also fails here, because the path must start with a slash.
    if (!path.startsWith("/")) {
      return Result.Refused(uid, Reject.INVALID_PATH)
    }
    val sni = (server.opt("sni") as? String)?.trim().orEmpty()
    if (sni.isEmpty()) {
      return Result.Refused(uid, Reject.NO_TLS_IDENTITY)
    }
    // Normalised to the lowercase constants, with empty meaning TLS; the return inside when exits
    // compileResult itself, not only the let.
    val security = (server.opt("security") as? String)?.trim().orEmpty().let {
      when {
        it.isEmpty() -> SECURITY_TLS
        it.equals(SECURITY_REALITY, ignoreCase = true) -> SECURITY_REALITY
        it.equals(SECURITY_TLS, ignoreCase = true) -> SECURITY_TLS
        else -> return Result.Refused(uid, Reject.UNKNOWN_SECURITY)
      }
    }
    val pbk = (server.opt("pbk") as? String)?.trim().orEmpty()
    val sid = (server.opt("sid") as? String)?.trim().orEmpty()
    // Only pbk is required for REALITY; sid may stay empty.
    if (security == SECURITY_REALITY && pbk.isEmpty()) {
      return Result.Refused(uid, Reject.NO_REALITY_KEY)
    }
    val mode = (server.opt("mode") as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_MODE
    // Canonical JSON of the `extra` object, or empty when there is none.
    val extraJson = (server.opt("extra") as? JSONObject)?.let { CanonicalJson.stringify(it) }.orEmpty()
    // An absent or empty network means XHTTP.
    val network =
      (server.opt("network") as? String)?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: NETWORK_XHTTP
    if (network != NETWORK_XHTTP && network != NETWORK_WS) {
      return Result.Refused(uid, Reject.UNKNOWN_NETWORK)
    }
    // A WS route is TLS-only (never REALITY).
    if (network == NETWORK_WS && security != SECURITY_TLS) {
      return Result.Refused(uid, Reject.UNKNOWN_SECURITY)
    }
    val wsHost = (server.opt("ws_host") as? String)?.trim().orEmpty()
    // Must be a JSON boolean; the string "true" is read as false.
    val personalVless = server.opt("personal_vless") as? Boolean ?: false
    val personalProfile = (server.opt("personal_vless_profile") as? String)?.trim().orEmpty()
    // The profile name is checked only when personalVless is true; otherwise it is kept as given.
    if (personalVless && !TenantCredentials.isKnownVlessProfile(personalProfile)) {
      return Result.Refused(uid, Reject.UNKNOWN_PERSONAL_PROFILE)
    }
    return Result.Compiled(
      TypedXhttpProfile(
        uid = uid,
        host = host,
        port = port,
        sni = sni,
        path = path,
        security = security,
        pbk = pbk,
        sid = sid,
        mode = mode,
        extraJson = extraJson,
        ip = ip,
        network = network,
        wsHost = wsHost,
        personalVless = personalVless,
        personalVlessProfile = personalProfile,
      ),
    )
  }

  /**
   * Builds the xray `streamSettings` fragment for the profile. The `host` entry is left out
   * when the profile host is a numeric IPv4 address.
   */
  @JvmStatic fun streamSettings(profile: TypedXhttpProfile): String {
    if (profile.network == NETWORK_WS) return webSocketStreamSettings(profile)
    // The block starts with a newline and ends with a comma so it slots between the "network" line
    // and xhttpSettings.
    val security =
      if (profile.security == SECURITY_REALITY) {
        """
      "security": "reality",
      "realitySettings": {
        "serverName": ${JSONObject.quote(profile.sni)},
        "publicKey": ${JSONObject.quote(profile.pbk)},
        "shortId": ${JSONObject.quote(profile.sid)},
        "fingerprint": "chrome"
      },"""
      } else {
        """
      "security": "tls",
      "tlsSettings": {"serverName": ${JSONObject.quote(profile.sni)}},"""
      }
    // The trailing ", " belongs to the host entry, so when it is dropped, "path" is followed
    // directly by "mode".
    val host = if (DirectEndpointPolicy.isNumericIpv4(profile.host)) "" else """"host": ${JSONObject.quote(profile.host)}, """
    // extraJson is already serialised JSON and is inserted raw, with a leading comma so it follows
    // "mode".
    val extra = if (profile.extraJson.isEmpty()) "" else ", \"extra\": ${profile.extraJson}"
    // The result is a keyed fragment starting with a newline, not a complete JSON object; the
    // caller must place it inside an enclosing object.
    return """
    "streamSettings": {
      "network": "xhttp",$security
      "xhttpSettings": {"path": ${JSONObject.quote(profile.path)}, $host"mode": ${JSONObject.quote(profile.mode)}$extra}
    }"""
  }

  /**
   * WebSocket variant of the stream fragment. Always TLS (enforced in compileResult); the
   * Host header falls back to the SNI when no `ws_host` is set.
   */
  private fun webSocketStreamSettings(profile: TypedXhttpProfile): String {
    // wsHost was trimmed at compile time, so a whitespace-only value is already empty and falls
    // back to sni.
    val hostHeader = profile.wsHost.ifEmpty { profile.sni }
    return """
    "streamSettings": {
      "network": "ws",
      "security": "tls",
      "tlsSettings": {"serverName": ${JSONObject.quote(profile.sni)}, "fingerprint": "chrome"},
      "wsSettings": {"path": ${JSONObject.quote(profile.path)}, "headers": {"Host": ${JSONObject.quote(hostHeader)}}}
    }"""
  }

  /**
   * Personal profiles get an id from TenantCredentials built from project, profile name and device
   * uuid; all others use the device uuid itself, or null when it is null or blank.
   */
  @Suppress("ThrowsCount")
  @Throws(NoSuchAlgorithmException::class)
  @JvmStatic fun vlessId(
    profile: TypedXhttpProfile,
    project: String?,
    deviceUuid: String?,
  ): String? =
    if (profile.personalVless) {
      TenantCredentials.personalVlessUuid(
        project,
        profile.personalVlessProfile,
        deviceUuid,
      )
    } else {
      deviceUuid?.takeIf(String::isNotBlank)
    }

  /** Canonical non-secret selection marker; never contains material or signing values. */
  @JvmStatic fun marker(profile: TypedXhttpProfile): String =
    "TYPED_XHTTP_SELECTED uid=${profile.uid} endpoint=${profile.endpoint} " +
      "security=${profile.security} path=${profile.path} " +
      "sni=${profile.sni} mode=${profile.mode} network=${profile.network} " +
      "personal=${if (profile.personalVless) 1 else 0}"

  /**
   * Used with the uid and reason from a Refused result.
   */
  @JvmStatic fun blockedMarker(uid: String, reason: Reject): String =
    "TYPED_XHTTP_BLOCKED uid=$uid reason=${reason.name.lowercase()}"

  /**
   * transport is always written as xhttp because compileResult refuses anything else, which keeps
   * encoded profiles decodable.
   */
  @Suppress("ThrowsCount")
  @Throws(JSONException::class)
  @JvmStatic fun encode(profile: TypedXhttpProfile): String =
    JSONObject()
      .put("uid", profile.uid)
      .put("host", profile.host)
      .put("port", profile.port)
      .put("sni", profile.sni)
      .put("path", profile.path)
      .put("security", profile.security)
      .put("pbk", profile.pbk)
      .put("sid", profile.sid)
      .put("mode", profile.mode)
      .put("ip", profile.ip)
      .put("transport", NETWORK_XHTTP)
      .put("network", profile.network)
      .put("ws_host", profile.wsHost)
      .put("personal_vless", profile.personalVless)
      .put("personal_vless_profile", profile.personalVlessProfile)
      .also {
        // Re-parsed so "extra" is stored as a nested object rather than a quoted string; decode
        // canonicalises it again.
        if (profile.extraJson.isNotEmpty()) it.put("extra", JSONObject(profile.extraJson))
      }.toString()

  @JvmStatic fun decode(encoded: String?): TypedXhttpProfile? =
    if (encoded.isNullOrBlank()) {
      null
    } else {
      // Any JSON parse error, or a profile that no longer passes compileResult, yields null
      // instead of an exception.
      encoded.runCatching { compileResult(JSONObject(this)).profileOrNull() }.getOrNull()
    }

  /**
   * Only JSON numbers count; a quoted port such as "8443" is ignored and 443 is used.
   */
  private fun port(server: JSONObject): Int {
    val value = server.opt("port")
    return (value as? Number)?.toInt() ?: 443
  }
}
