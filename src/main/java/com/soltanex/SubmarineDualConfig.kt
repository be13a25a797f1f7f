/*
 * Holds one dual config: separate upload and download routes with path, timing and padding
 * settings, and datapath flags that default to all off.
 */
package com.soltanex

data class SubmarineDualConfig(
    val version: Int,
    val upload: SubmarineDualRoute,
    val download: SubmarineDualRoute,
    val path: String,
    val minPostIntervalMs: Int,
    val uplinkPad: Boolean,
    val downlinkResume: Boolean,
    val xmux: String? = null,
    val downlinkMbb: Boolean = false,
    val downlinkMbbMs: Int = DEFAULT_MBB_MS,
    // Defaults to all datapath flags off.
    val datapath: SubmarineDatapathFlags = SubmarineDatapathFlags.OFF,
    val uplinkPadBytes: Int = DEFAULT_UPLINK_PAD_BYTES,
) {
    companion object {
        const val DEFAULT_MBB_MS = 8500
        const val DEFAULT_UPLINK_PAD_BYTES = 640
        /**
         * Nothing in this class checks uplinkPadBytes against these bounds; the default 640 lies
         * within 64..8192.
         */
        const val MIN_UPLINK_PAD_BYTES = 64
        const val MAX_UPLINK_PAD_BYTES = 8192
    }
}
