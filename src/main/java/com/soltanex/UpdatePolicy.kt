/*
 * Holds pure version comparisons for self-update and builds the log marker strings. decide is the
 * single rule, and isUpdateAvailable, isForced and marker all derive from it. Nothing here reads
 * state or performs I/O.
 */
package com.soltanex

import kotlin.jvm.JvmStatic

/** Pure self-update policy decisions. */
object UpdatePolicy {
    data class Decision(val available: Boolean, val forced: Boolean)

    @JvmStatic
    fun decide(installedVersion: Int, availableVersion: Int, minVersion: Int): Decision {
        /**
         * Example: installed 10, available 12, min 11 gives available and forced; min 10 gives
         * available but not forced; available 10 gives neither, whatever min is.
         */
        val available = availableVersion > installedVersion
        return Decision(available, available && minVersion > installedVersion)
    }

    /**
     * A minVersion of 0 cannot change availability, which depends only on the two versions.
     */
    @JvmStatic fun isUpdateAvailable(installedVersion: Int, availableVersion: Int): Boolean =
        decide(installedVersion, availableVersion, 0).available

    @JvmStatic fun isForced(installedVersion: Int, availableVersion: Int, minVersion: Int): Boolean =
        decide(installedVersion, availableVersion, minVersion).forced

    /** Forced if the decision forces, or if the pending update for the staged version was already forced. */
    @JvmStatic
    fun stagedForced(decisionForced: Boolean, pendingVersion: Int, pendingForced: Boolean, stagedVersion: Int): Boolean =
        decisionForced || (pendingForced && pendingVersion == stagedVersion)

    @JvmStatic
    fun marker(source: String, installedVersion: Int, availableVersion: Int, minVersion: Int): String {
        // Logs forced as 1 or 0 so the marker can be matched as text.
        val forced = if (isForced(installedVersion, availableVersion, minVersion)) 1 else 0
        return "UPDATE_POLICY source=$source installed=$installedVersion available=$availableVersion " +
            "min_version=$minVersion forced=$forced"
    }

    @JvmStatic fun stagedMarker(version: Int, forced: Boolean, source: String): String =
        "UPDATE_STATE state=staged version=$version forced=${if (forced) 1 else 0} source=$source"

    @JvmStatic fun sourceMarker(route: String, base: String, version: Int): String =
        "UPDATE_SOURCE route=$route base=$base manifest=$version"
}
