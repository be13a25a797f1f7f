/*
 * Maps service state and a transport debug string to a transport mode, and builds the debug string
 * recorded when a transport is committed. Each string from committedDebug carries the prefix that
 * resolve matches for that transport, so resolve maps it back to the same mode.
 */
package com.soltanex

object ServiceTransportModePolicy {
    enum class Mode {
        HYSTERIA,
        SUBMARINE,
        VPN_REALITY,
        XHTTP,
        UNKNOWN,
    }

    @JvmStatic
    fun resolve(
        serviceRunning: Boolean,
        progress: ConnectionProgress,
        activeTransportDebug: String,
    ): Mode {
        // A stopped or not yet CONNECTED service yields UNKNOWN, whatever the debug string says.
        if (!serviceRunning || progress != ConnectionProgress.CONNECTED) return Mode.UNKNOWN
        return when {
            activeTransportDebug.startsWith("hysteria2/") -> Mode.HYSTERIA
            activeTransportDebug.startsWith("submarine/") -> Mode.SUBMARINE
            activeTransportDebug.startsWith("reality/") -> Mode.VPN_REALITY
            activeTransportDebug.startsWith("xhttp/") -> Mode.XHTTP
            else -> Mode.UNKNOWN
        }
    }

    /**
     * A prepared string is kept only if its prefix matches the candidate; for example, "hysteria2"
     * with "submarine/x" gives "hysteria2/committed".
     */
    @JvmStatic
    fun committedDebug(candidateTransport: String, preparedDebug: String): String =
        when (candidateTransport) {
            "hysteria2" ->
                preparedDebug.takeIf { it.startsWith("hysteria2/") } ?: "hysteria2/committed"
            "submarine" ->
                preparedDebug.takeIf { it.startsWith("submarine/") } ?: "submarine/committed"
            "reality" -> "reality/committed"
            "xhttp" -> "xhttp/committed"
            else -> "unknown/committed"
        }
}
