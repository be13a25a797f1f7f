/*
 * Turns scanned QR text into a Link that holds either a token or an eight-digit TV code. It
 * accepts only two kinds of link: https links on the tenant's sub host under /sub2/, and hermes or
 * vpnr links. Anything else gives null, and so does any exception thrown while parsing.
 */
package com.soltanex

import java.net.URI

object TenantQr {
    data class Link(val token: String = "", val tvCode: String = "")

    fun parse(content: String, tenant: Tenant): Link? { return try {
        val uri = URI(content.trim())
        // Any link that carries user info or a fragment is rejected outright, whatever its scheme.
        if (uri.userInfo != null || uri.fragment != null) return null
        val path = uri.rawPath.orEmpty()
        val scheme = uri.scheme ?: return null
        val value = when (scheme) {
            "https" -> {
                if (uri.host != tenant.subHostName && uri.host !in tenant.subHostAliases ||
                    uri.port !in setOf(-1, 443) || uri.rawQuery != null ||
                    !path.startsWith("/sub2/")
                ) return null
                path.removePrefix("/sub2/")
            }
            "hermes", "vpnr" -> {
                if (uri.port != -1 ||
                    uri.rawQuery != null && TenantRouting.fromLink(content.trim()) != tenant
                ) return null
                when (uri.host) {
                    "tv" -> if (Regex("/[0-9]{8}").matches(path)) {
                        return Link(tvCode = path.drop(1))
                    } else return null
                    in setOf("connect", "friend") -> path.removePrefix("/")
                    else -> return null
                }
            }
            else -> return null
        }
        // A token must be 1 to 256 letters, digits, underscores or hyphens. So "/sub2/" (empty
        // value) and connect/a/b (value "a/b") both give null.
        if (!Regex("[A-Za-z0-9_-]{1,256}").matches(value)) return null
        Link(token = value)
    } catch (_: Throwable) {
        null
    } }
}
