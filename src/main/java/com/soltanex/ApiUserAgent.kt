package com.soltanex

/** Tenant-branded User-Agent: "<BrandToken>-Android/<versionCode>". */
object ApiUserAgent {

    /** A lowercase alphanumeric tenant.id is capitalized; otherwise (or for a null tenant) "Hermes-Android/<versionCode>". */
    @JvmStatic
    fun of(tenant: Tenant?, versionCode: Int): String {
        val id = tenant?.id.orEmpty()
        // Any uppercase, punctuation or non-ASCII character selects Hermes; "blue7" with 42 gives
        // "Blue7-Android/42".
        val token = if (id.isNotEmpty() && id.all { it in 'a'..'z' || it in '0'..'9' }) {
            id[0].uppercaseChar() + id.substring(1)
        } else {
            "Hermes"
        }
        return "$token-Android/$versionCode"
    }
}
