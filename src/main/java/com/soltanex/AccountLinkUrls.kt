/*
 * Checks URLs against fixed shapes for the account link flow: isReturn recognises the app's return
 * deep link, and allowed decides whether a provider login URL may be opened for a tenant and
 * session. Each check parses with java.net.URI and treats any thrown error, including malformed
 * syntax or bad percent escapes, as a rejection.
 */
package com.soltanex

import java.net.URI
import java.net.URLDecoder

object AccountLinkUrls {
    fun isReturn(value: String) = try {
        val url = URI(value)
        value.length <= 4096 && url.scheme == "hermes" && url.host == "account"
            && url.path == "/link/return" && url.userInfo == null && url.port == -1
    } catch (_: Throwable) {
        false
    }

    /**
     * Telegram: the tenant bot (tg://resolve or https://t.me) with start=link_<session>. vk, google,
     * yandex: https /auth/<provider>/app on a tenant origin, or the provider's authorize page whose
     * redirect_uri is the tenant's /auth/<provider>/callback.
     */
    fun allowed(tenant: Tenant, provider: String, value: String, session: String) = try {
        val url = URI(value)
        if (value.length > 8192 || url.userInfo != null || url.fragment != null) {
            false
        } else {
            // Query pairs are split on raw '&' and '='; only values are decoded, pairs without '='
            // are dropped, and a repeated key keeps its last value.
            val query = (url.rawQuery ?: "").split('&').mapNotNull {
                val parts = it.split('=', limit = 2)
                if (parts.size == 2) parts[0] to URLDecoder.decode(parts[1], "UTF-8") else null
            }.toMap()
            if (provider == "telegram") {
                // The start parameter must equal link_ plus the session, and the bot name is
                // compared without case, so for session ab12 only start=link_ab12 passes.
                query["start"] == "link_$session" && (
                    (url.scheme == "tg" && url.host == "resolve" && url.port == -1
                        && query["domain"].equals(tenant.telegramBot, true))
                        || (url.scheme == "https" && url.host == "t.me"
                        && url.port in setOf(-1, 443)
                        && url.path.equals("/${tenant.telegramBot}", true))
                    )
            } else if (provider != "google" && provider != "yandex" && provider != "vk") {
                false
            } else if (url.scheme != "https" || url.port !in setOf(-1, 443)) {
                false
            } else {
                // Each tenant address is parsed and reduced to its host, so allowed hosts are
                // compared without scheme, port or path.
                val origins = (tenant.edgeOrigins + tenant.apiDirectHost + tenant.subHost)
                    .map { URI(it).host }.toSet() + if (tenant.id == "hermes") {
                        setOf("vpn.primary.example")
                    } else {
                        emptySet<String>()
                    }
                if (url.host in origins && url.path == "/auth/$provider/app") {
                    true
                } else {
                    val (host, path) = when (provider) {
                        "vk" -> "id.vk.com" to "/authorize"
                        "google" -> "accounts.google.com" to "/o/oauth2/v2/auth"
                        else -> "oauth.yandex.ru" to "/authorize"
                    }
                    val redirectValue = query["redirect_uri"]
                    if (redirectValue == null) {
                        false
                    } else {
                        // The redirect target must itself be an https tenant callback for the same
                        // provider, and a nonblank state is also required.
                        val redirect = URI(redirectValue)
                        url.host == host && url.path == path
                            && !query["state"].isNullOrBlank()
                            && redirect.scheme == "https" && redirect.host in origins
                            && redirect.port in setOf(-1, 443) && redirect.userInfo == null
                            && redirect.path == "/auth/$provider/callback"
                    }
                }
            }
        }
    } catch (_: Throwable) {
        false
    }
}
