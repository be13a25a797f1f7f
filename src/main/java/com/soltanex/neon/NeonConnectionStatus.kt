package com.soltanex.neon

import com.soltanex.ConnectionProgress

object NeonConnectionStatus {
    /**
     * Maps the service, tunnel and progress state to the ring state shown in the UI.
     */
    fun ring(
        serviceRunning: Boolean,
        tunEstablished: Boolean,
        progress: ConnectionProgress,
        wantsOn: Boolean,
        requestPending: Boolean,
    ): VpnRingState = when {
        // Order matters. On needs all three signals. Otherwise a wanted or pending request shows
        // Connecting, unless progress is FAILED (or OFF, for wantsOn).
        serviceRunning && tunEstablished && progress == ConnectionProgress.CONNECTED -> VpnRingState.On
        wantsOn && progress != ConnectionProgress.OFF && progress != ConnectionProgress.FAILED -> VpnRingState.Connecting
        requestPending && progress != ConnectionProgress.FAILED -> VpnRingState.Connecting
        else -> VpnRingState.Off
    }
}
