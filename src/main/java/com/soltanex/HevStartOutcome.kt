package com.soltanex

/**
 * The ways an HEV start leg can end.
 */
enum class HevStartOutcome(val marker: String) {
    /** The only success. */
    READY("ready"),

    DUPLICATE("duplicate"),

    DEFERRED("deferred"),

    SUPERSEDED("superseded"),

    CANCELLED("cancelled"),

    LOCAL_FAILED("local_failed"),

    CORE_FAILED("core_failed");

    /** The progress-registry verdict for this outcome. */
    val abortOutcome: AbortOutcome
        get() = when (this) {
            // READY reaches the else branch too, so it maps to FAILED like both real failures.
            DUPLICATE -> AbortOutcome.DUPLICATE
            DEFERRED -> AbortOutcome.DEFERRED
            SUPERSEDED -> AbortOutcome.SUPERSEDED
            CANCELLED -> AbortOutcome.CANCELLED
            else -> AbortOutcome.FAILED
        }

    /** Only a real LOCAL/CORE failure may blame the candidate. */
    val failed: Boolean get() = this == LOCAL_FAILED || this == CORE_FAILED

    /**
     * Same set as failed and spawnsRecovery: only LOCAL_FAILED and CORE_FAILED.
     */
    val blamesCandidate: Boolean get() = failed

    /** Only a real failure may enter recovery. */
    val spawnsRecovery: Boolean get() = failed

    /** Every outcome releases the episode except ready and duplicate. */
    val releasesEpisode: Boolean get() = this != READY && this != DUPLICATE
}
