package com.soltanex

/**
 * Pure decision for syncing the activity's cached health mode with the service-resolved mode.
 */
object HealthModeSyncPolicy {

    enum class Action {
        /** Caller mode already equals the resolved committed mode for this episode. */
        READY,
        /** Caller must apply the resolved mode and defer. */
        APPLY_AND_DEFER,
        /** No CONNECTED committed episode yet, or its mode could not be resolved. */
        SKIP_UNRESOLVED,
    }

    data class Decision(
        val action: Action,
        val resolved: ServiceTransportModePolicy.Mode,
    )

    /**
     * Resolves the service mode for the current committed episode.
     *
     *  - when the service is not running, progress is not CONNECTED, or the committed snapshot is
     *    missing or belongs to another episode, returns SKIP_UNRESOLVED with UNKNOWN,
     *  - when the resolved mode is UNKNOWN, returns SKIP_UNRESOLVED,
     *  - when the resolved mode equals [activityMode] and the committed episode equals
     *    [lastAppliedEpisode], returns READY,
     *  - otherwise returns APPLY_AND_DEFER.
     */
    @JvmStatic
    fun decide(
        activityMode: ServiceTransportModePolicy.Mode,
        lastAppliedEpisode: Long,
        serviceRunning: Boolean,
        progress: VpnProgressState.Snapshot,
        committed: CommittedTransportState.Snapshot?,
    ): Decision {
        if (!serviceRunning) {
            return Decision(Action.SKIP_UNRESOLVED, ServiceTransportModePolicy.Mode.UNKNOWN)
        }
        if (progress.progress != ConnectionProgress.CONNECTED) {
            return Decision(Action.SKIP_UNRESOLVED, ServiceTransportModePolicy.Mode.UNKNOWN)
        }
        val c = committed
        /**
         * Only a snapshot from the generation now CONNECTED may drive the mode; one from another
         * episode is ignored.
         */
        if (c == null || c.episode != progress.generation) {
            return Decision(Action.SKIP_UNRESOLVED, ServiceTransportModePolicy.Mode.UNKNOWN)
        }
        /**
         * Service running and CONNECTED are already established here, so only c.debug decides the
         * mode.
         */
        val resolved = ServiceTransportModePolicy.resolve(serviceRunning, progress.progress, c.debug)
        if (resolved == ServiceTransportModePolicy.Mode.UNKNOWN) {
            return Decision(Action.SKIP_UNRESOLVED, resolved)
        }
        /**
         * A matching mode is not enough. A new episode with the same mode still yields
         * APPLY_AND_DEFER once, until the caller records it as lastAppliedEpisode.
         */
        if (activityMode == resolved && c.episode == lastAppliedEpisode) {
            return Decision(Action.READY, resolved)
        }
        return Decision(Action.APPLY_AND_DEFER, resolved)
    }

    /**
     * Guard for the mobile tier upgrade of a served x5. Allowed only when all of:
     *  - server type is x5 and serverInfoEpisode ≥ 0,
     *  - the committed episode equals [appliedEpisode] and serverInfoEpisode,
     *  - serverTransport is set and equals the committed candidate transport.
     */
    @JvmStatic
    fun mobileTierUpgradeAllowed(
        serverType: String?,
        serverTransport: String?,
        serverInfoEpisode: Long,
        appliedEpisode: Long,
        committed: CommittedTransportState.Snapshot?,
    ): Boolean {
        // A negative serverInfoEpisode is rejected outright.
        if (serverType != "x5" || serverInfoEpisode < 0L) return false
        val c = committed ?: return false
        if (c.episode != appliedEpisode) return false
        // Server info, applied mode and committed state must all name the same episode. For
        // example, applied 7, committed 7 and server info 6 returns false.
        if (serverInfoEpisode != c.episode) return false
        // Two nulls would compare equal, so a null serverTransport is rejected explicitly.
        return serverTransport != null && serverTransport == c.candidateTransport
    }
}
