/*
 * Classifies a start request's origin; the markers feed log text.
 */
package com.soltanex

enum class AutoRequestKind(val marker: String) {
    EXPLICIT("explicit"),
    RECOVERY("recovery"),
    PASSIVE("passive");

    companion object {
        @JvmField
        val PASSIVE_SOURCES: Set<String> = setOf("on_resume")

        /**
         * userRetry takes priority, so on_resume with a retry is EXPLICIT; any source not in the
         * passive set is RECOVERY.
         */
        @JvmStatic
        fun of(source: String, userRetry: Boolean): AutoRequestKind = when {
            userRetry -> EXPLICIT
            source in PASSIVE_SOURCES -> PASSIVE
            else -> RECOVERY
        }
    }
}
