/*
 * Keeps only the log lines that contain one of a fixed set of marker strings: isMarker tests a
 * single line, and filterMarkers applies it to each line of a text block and joins the survivors.
 */
package com.soltanex

/**
 * Diagnostic read helper for the marker allow-list.
 */
object HevDiagnosticLog {
    /**
     * Markers are matched as plain substrings anywhere in a line, so entries ending in "_" act as
     * prefixes for a family of tags, such as "HEV_UDP_AGG_" matching any tag that begins with it.
     */
    private val markers = listOf(
        "[VPNR_UDP_PATH]",
        "[VPNR_UDP_GAP]",
        "[VPNR_UDP_GAP_DETAIL]",
        "HEV_RT_GUARD",
        "HEV_RT_OFFENDER",
        "HEV_UDP_PEEK_PROTECT",
        "HEV_UDP_WAKE_RESCUE",
        "HEV_TUN_WAKE_RESCUE",
        "HEV_RESCUE_ORDER",
        "[VPNR_HEV_EFFECTIVE]",
        "HEV_UDP_UPLOAD_",
        "HEV_UDP_AGG_",
        "HEV_TASK_PHASE",
        "HEV_H339_",
        "HEV_UDP_SESSION_PEEK",
        "HEV_H340_"
    )

    /**
     * Returns true when any marker occurs in the line, so an empty line never matches.
     * filterMarkers rejoins kept lines with "\n", which turns "\r\n" endings into "\n" and drops
     * any trailing newline.
     */
    @JvmStatic
    fun isMarker(line: String): Boolean = markers.any { line.contains(it) }

    /** Returns only lines containing any allow-listed marker. */
    @JvmStatic
    fun filterMarkers(content: String): String =
        content.lineSequence().filter { isMarker(it) }.joinToString("\n")
}
