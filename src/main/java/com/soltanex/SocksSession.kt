package com.soltanex

import java.util.UUID

/**
 * One SOCKS session: a generation-tagged local endpoint with its credentials.
 *
 * Secret hygiene: only the marker with credential lengths is emitted, and
 * redact() scrubs credentials out of any text that might carry them.
 */
data class SocksSession(
    val generation: Long,
    val port: Int,
    val username: String,
    val password: String,
) {
    /**
     * Diagnostic marker. Lengths prove the credentials exist without
     * exposing them.
     */
    val marker: String
        get() = "SOCKS_SESSION generation=$generation port=$port user_len=${username.length}" +
            " pass_len=${password.length} valid=${if (valid) 1 else 0}"

    /**
     * Replace any live credential occurrence in text so it cannot leak
     * secrets through log sinks.
     */
    fun redact(text: String): String {
        // With no credentials there is nothing to scrub. The isNotEmpty guards also matter because
        // replacing an empty string would insert the mask between every character.
        if (username.isEmpty() && password.isEmpty()) return text
        var out = text
        // Longer credential first so a username that is a prefix of the
        // password cannot leave the password partially exposed.
        if (password.isNotEmpty()) out = out.replace(password, "***pass***")
        if (username.isNotEmpty()) out = out.replace(username, "***user***")
        return out
    }

    /**
     * Carries generations and port only, never credentials.
     */
    fun mismatchMarker(expectedGeneration: Long, action: String): String =
        "SOCKS_SESSION_MISMATCH expected_generation=$expectedGeneration" +
            " holder_generation=$generation holder_port=$port action=$action"

    /** True when a string carries a live credential. */
    fun leaks(text: String): Boolean =
        (username.isNotEmpty() && text.contains(username)) ||
            (password.isNotEmpty() && text.contains(password))

    /**
     * Both credentials must be non-empty and the port in 1..65535, so NONE is never valid.
     */
    val valid: Boolean
        get() = port in 1..65535 && username.isNotEmpty() && password.isNotEmpty()

    /**
     * create() yields a 16-character username and a 32-character password, so a fresh marker reads
     * user_len=16 pass_len=32.
     */
    companion object {
        /** A session with a new random credential pair. */
        @JvmStatic
        fun create(generation: Long, port: Int): SocksSession = SocksSession(
            generation = generation,
            port = port,
            // 'u' followed by the first 15 hex digits of a random UUID.
            username = "u" + UUID.randomUUID().toString().replace("-", "").take(15),
            // 32 hex digits of a random UUID.
            password = UUID.randomUUID().toString().replace("-", ""),
        )

        /** Invalid placeholder used before any session is published. */
        @JvmField
        val NONE = SocksSession(generation = -1, port = 0, username = "", password = "")
    }
}
