package com.soltanex

import org.json.JSONArray

/**
 * Manual (user-chosen) server selection planning.
 *
 * The resolver returns the exact app-owned uid to start, or an explicit
 * ambiguous/missing user-action state. It never substitutes a neighbouring row.
 * The JSON host is only accepted as an alias when exactly one row carries it.
 */
object ManualSelectionResolution {

    const val AUTO_FALLBACK_NOTICE =
        "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0441\u0435\u0440\u0432\u0435\u0440 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u2014 \u0432\u043a\u043b\u044e\u0447\u0438\u043b\u0438 \u0430\u0432\u0442\u043e\u0432\u044b\u0431\u043e\u0440"

    /**
     * Outcome of resolving a persisted manual selection against the current app servers list.
     */
    sealed class Resolution {
        /** Unique app-own match. [uid] is the exact uid to start. */
        data class Resolved(val uid: String) : Resolution()

        /**
         * The pick is a pseudo uid or a uid from the sealed-submarine list. These are not
         * app-own rows; the [uid] is returned unchanged.
         */
        data class Pseudo(val uid: String) : Resolution()

        /**
         * A non-blank manual pick that is not a pseudo/submarine uid while the app-servers list
         * is empty or unparseable. It cannot be verified, so [uid] is the trimmed pick passed
         * through unchanged.
         */
        data class Untyped(val uid: String) : Resolution()

        /** No manual pick (blank uid). */
        object NoPick : Resolution()

        /**
         * Several app-own rows carry the same host as the pick [uid] but no row carries that
         * exact uid. [matches] are the contenders for the user to choose.
         */
        data class Ambiguous(val uid: String, val matches: List<String>) : Resolution()

        /**
         * The manual pick [uid] matches nothing by exact uid or exact host label.
         */
        data class Missing(val uid: String) : Resolution()

        /** The uid to start, "" for no pick, or null when the user has to choose. */
        fun startableUidOrNull(): String? = when (this) {
            is Resolved -> uid
            is Pseudo -> uid
            is Untyped -> uid
            /**
             * NoPick gives "" rather than null, so "nothing to start" stays distinct from "the
             * user must choose".
             */
            NoPick -> ""
            is Ambiguous, is Missing -> null
        }

        /**
         * True exactly when startableUidOrNull() returns null.
         */
        val needsChoice: Boolean
            get() = this is Ambiguous || this is Missing
    }

    /** True when the uid is one of the pseudo uids in [PSEUDO_UIDS]. */
    @JvmStatic fun isPseudoUid(uid: String): Boolean = uid.trim() in PSEUDO_UIDS

    /** Transport of the manual pick, or null when it names no app-own row in [appServersJson]. */
    @JvmStatic fun transportOf(appServersJson: String, uid: String): String? {
        // The pick is trimmed; a blank pick never names a row.
        val want = uid.trim()
        if (want.isEmpty()) return null
        return try {
            val arr = JSONArray(appServersJson)
            val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            // With duplicate uids, the first row in array order decides the transport.
            val row = rows.firstOrNull { TypedXhttpProfiles.uidOf(it) == want }
            // A missing or blank "transport" field yields null, the same as no matching row.
            row?.optString("transport")?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) { null }
    }

    /** True when [uid] equals the uid of any row in a sealed-submarine JSON array. */
    @JvmStatic fun isSubmarineUid(submarineServersJson: String, uid: String): Boolean {
        val want = uid.trim()
        if (want.isEmpty()) return false
        return try {
            val arr = JSONArray(submarineServersJson)
            val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            // Submarine rows are matched on their raw "uid" field, not through
            // TypedXhttpProfiles.uidOf.
            rows.any { it.optString("uid").trim() == want }
        } catch (_: Exception) { false }
    }

    /**
     * Resolve [uid] against [appServersJson] + [submarineServersJson].
     *
     * - blank uid -> [Resolution.NoPick].
     * - pseudo uid or uid in the submarine list -> [Resolution.Pseudo].
     * - no typed list loaded -> [Resolution.Untyped].
     * - exact app-own uid (primary) -> [Resolution.Resolved].
     * - fallback host label: exactly 1 row with that host -> [Resolution.Resolved];
     *   several -> [Resolution.Ambiguous] (user choice); none -> [Resolution.Missing].
     */
    @JvmStatic fun resolve(appServersJson: String, submarineServersJson: String, uid: String): Resolution {
        val wanted = uid.trim()
        if (wanted.isEmpty()) return Resolution.NoPick
        // Pseudo and submarine checks come before the typed-list check, so they resolve even when
        // the app list is empty or unparseable.
        if (isPseudoUid(wanted)) return Resolution.Pseudo(wanted)
        if (isSubmarineUid(submarineServersJson, wanted)) return Resolution.Pseudo(wanted)
        // An empty array also counts as no typed list, so it gives Untyped and never Missing.
        if (!hasTypedList(appServersJson)) {
            // Nothing typed loaded: pass the pick through unchanged.
            return Resolution.Untyped(wanted)
        }
        // A parse failure here also passes the pick through as Untyped.
        val arr = try { JSONArray(appServersJson) } catch (_: Exception) { return Resolution.Untyped(wanted) }

        // Primary: an exact canonical uid wins; otherwise collect rows whose host equals the pick.
        val hostMatches = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val rowUid = TypedXhttpProfiles.uidOf(obj)
            // An exact uid wins even over earlier host matches. With rows [A host=x, B uid=x] and
            // pick x, the result is Resolved(B).
            if (rowUid == wanted) return Resolution.Resolved(rowUid)
            // A non-string host, such as a number, is ignored.
            val h = (obj.opt("host") as? String)?.trim()
            if (h.isNullOrEmpty()) continue
            // Two rows that share both uid and host add two entries, which makes the pick
            // Ambiguous.
            if (h == wanted) hostMatches.add(rowUid)
        }

        // Fallback: resolve a host label only when exactly one row carries that host.
        return when (hostMatches.size) {
            0 -> Resolution.Missing(wanted)
            // The result carries the row's uid, not the host label the user picked.
            1 -> Resolution.Resolved(hostMatches.first())
            else -> Resolution.Ambiguous(wanted, hostMatches.toList())
        }
    }

    /** True when the manual pick names no app-own/submarine row AND the typed list is present (the fail-closed case). */
    @JvmStatic fun missing(appServersJson: String, submarineServersJson: String, uid: String): Boolean =
        resolve(appServersJson, submarineServersJson, uid) is Resolution.Missing

    /** True when at least one entry to pick from is loaded (an empty or unparseable list gives false). */
    @JvmStatic fun hasTypedList(appServersJson: String): Boolean =
        try { JSONArray(appServersJson).length() > 0 } catch (_: Exception) { false }

    /**
     * True when the app-own row named by [uid] has transport "xhttp"; false when it has another
     * or unknown transport. A blank uid (no pick) returns true.
     */
    @JvmStatic fun xhttpServesManual(appServersJson: String, uid: String): Boolean {
        val wanted = uid.trim()
        if (wanted.isEmpty()) return true
        // Only the exact lowercase "xhttp" counts. An unknown row gives null, so the answer is
        // false.
        return transportOf(appServersJson, wanted) == "xhttp"
    }

    /** Greppable fail-closed marker (ask the user), with the first 12 characters of the config hash. */
    @JvmStatic fun missingMarker(uid: String, configSha256: String): String =
        "MANUAL_SELECTION_MISSING uid=$uid config=${configSha256.take(12)} action=ask_user"

    /**
     * Twin of [missingMarker] with the distinct token `action=auto_enabled`, so the
     * switch-to-automatic branch can be told apart from the ask branch.
     */
    @JvmStatic fun autoFallbackMarker(uid: String, configSha256: String): String =
        "MANUAL_SELECTION_MISSING uid=$uid config=${configSha256.take(12)} " +
            "action=auto_enabled"

    /**
     * True when the user toggle is off (manual mode) and the manual pick resolved to
     * [Resolution.Missing].
     */
    @JvmStatic fun switchesToAuto(autoSelect: Boolean, resolution: Resolution): Boolean =
        !autoSelect && resolution is Resolution.Missing

    /**
     * Multiple app-own rows carry the same host as a non-exact manual pick.
     */
    @JvmStatic fun ambiguousMarker(uid: String, matches: Int, configSha256: String): String =
        "MANUAL_SELECTION_AMBIGUOUS uid=$uid matches=$matches config=" +
            "${configSha256.take(12)} action=ask_user"

    /** Pseudo uids that always resolve to [Resolution.Pseudo]. */
    private val PSEUDO_UIDS: Set<String> = setOf("bunker", "submarine", "submarine-h3", "submarine-new")
}
