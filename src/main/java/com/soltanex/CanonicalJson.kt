/*
 * Serializes JSON values into a canonical text with object keys sorted and array order kept, then
 * SHA-256 hashes that text as lowercase hex. Objects with the same content therefore hash alike
 * whatever their key insertion order; for example {"b":1,"a":[true]} becomes {"a":[true],"b":1}.
 */
package com.soltanex

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONObject

/** Deterministic key ordering for hashing JSON values. */
object CanonicalJson {
    @JvmStatic
    fun stringify(value: Any?): String = when (value) {
        // Kotlin null and JSONObject.NULL both render as null, so the two hash identically.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(prefix = "{", postfix = "}") { key ->
            JSONObject.quote(key) + ":" + stringify(value.opt(key))
        }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { stringify(value.opt(it)) }
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Number -> JSONObject.numberToString(value)
        else -> JSONObject.quote(value.toString())
    }
    /**
     * The result is always 64 hex characters, two per digest byte.
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class)
    fun sha256(value: Any?): String = MessageDigest.getInstance("SHA-256")
        .digest(stringify(value).toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
