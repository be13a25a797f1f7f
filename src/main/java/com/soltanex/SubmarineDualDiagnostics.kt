package com.soltanex

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SubmarineDualDiagnostics {
    // Forwards diagnostic lines to an optional sink and derives short HMAC tags
    // so values can be correlated in logs without appearing in clear.
    @JvmStatic
    @Volatile
    var sink: ((String) -> Unit)? = null

    @JvmStatic
    fun emit(line: String) {
        sink?.invoke(line)
    }

    @JvmStatic
    fun tag(value: String): String = try {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(TAG_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // Keeps the first 12 hex digits, 6 of the 32 digest bytes; masking keeps negative bytes at
        // two digits.
        mac.doFinal(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            .take(12)
    } catch (_: Throwable) {
        "tag-unavailable"
    }

    private const val TAG_KEY = "TAG_KEY_PLACEHOLDER"
}
