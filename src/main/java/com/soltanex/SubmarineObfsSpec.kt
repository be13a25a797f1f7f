/*
 * Holds a transport settings object as canonical JSON text and gives out JSONObject copies of it.
 * The private constructor means a spec comes only from empty, runtimeDefault or parse. parse
 * accepts null, a JSONObject or a string and normalizes each through CanonicalJson.stringify, so
 * equal input gives equal text. runtimeDefault builds its object and sends it through parse too.
 * legacyXhttpExtra starts from a fresh copy and adds a fixed xmux block.
 */
package com.soltanex

import org.json.JSONObject

class SubmarineObfsSpec private constructor(
    val canonicalJson: String
) {

    /**
     * Each call parses the stored text into a new object, so callers can edit the result without
     * touching the spec.
     */
    fun toJsonObject(): JSONObject = JSONObject(canonicalJson)

    fun legacyXhttpExtra(): JSONObject {
        val target = toJsonObject()
        // put replaces any xmux entry that the canonical JSON already holds.
        target.put(
            "xmux",
            JSONObject().apply {
                put("maxConcurrency", 32)
                put("hMaxRequestTimes", 1500)
                put("hMaxReusableSecs", 3000)
            }
        )
        return target
    }

    companion object {

        @JvmStatic
        fun empty(): SubmarineObfsSpec = SubmarineObfsSpec("{}")

        @JvmStatic
        fun runtimeDefault(): SubmarineObfsSpec = parse(
            JSONObject().apply {
                put("sessionPlacement", "query")
                put("seqPlacement", "query")
                put("sessionKey", "x_session")
                put("seqKey", "x_seq")
                put("xPaddingBytes", "1-50")
                put("xPaddingObfsMode", true)
                put("xPaddingPlacement", "query")
                put("xPaddingKey", "rnd")
                put(
                    "headers",
                    JSONObject().put("User-Agent", "Mozilla/5.0")
                )
            }
        )

        @JvmStatic
        fun parse(raw: Any?): SubmarineObfsSpec {
            // JSONObject.NULL also covers a JSON null taken from a parent object, which gives the
            // same empty spec as a Kotlin null.
            if (raw == null || raw === JSONObject.NULL) {
                return empty()
            }

            val parsed = when (raw) {
                is JSONObject -> raw
                is String -> {
                    // Accepts a full JSON object or a bare list of members without braces.
                    val trimmed = raw.trim().trimEnd(',')
                    // For example "\"a\":1," is trimmed to "\"a\":1" and then wrapped to {"a":1},
                    // while an empty or comma-only string gives an empty object instead of a parse
                    // error.
                    when {
                        trimmed.isEmpty() -> JSONObject()
                        trimmed.startsWith("{") -> JSONObject(trimmed)
                        else -> JSONObject("{$trimmed}")
                    }
                }
                else -> throw IllegalArgumentException("INVALID_OBFS_TYPE")
            }
            return SubmarineObfsSpec(CanonicalJson.stringify(parsed))
        }
    }
}
