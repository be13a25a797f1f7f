package com.soltanex

import kotlin.jvm.JvmStatic

/**
 * Pure decision core for the pinned one-retry contract: after a failure the
 * pinned key is either retried once ([Step.RETRY_SAME]), given up
 * ([Step.ADVANCE]) or kept while waiting for evidence ([Step.HOLD]).
 */
internal object PinnedRetryPolicy {

    /** Transports that are only used as a fallback. */
    @JvmStatic
    fun fallbackOnlyTransport(transport: String?): Boolean =
        transport == "reality" || transport == "xhttp"

    /** A retry matches only when a key is held and equals the retry key. */
    @JvmStatic
    fun matches(heldKey: String?, retryKey: String?): Boolean =
        heldKey != null && heldKey == retryKey

    /**
     * The marker is the outcome value written into the PIN_OUTCOME trail line.
     */
    enum class PinOutcome(val marker: String) {
        QUEUED("queued"),
        STARTED("started"),
        ABSENT_FROM_QUEUE("absent_from_queue"),
        FALLBACK_ONLY("fallback_only"),
        REFUSED("refused"),
        DROPPED("dropped"),
    }

    /** The RETRY_SAME trail marker. */
    @JvmStatic
    fun retrySameMarker(heldKey: String?, retryKey: String?, match: Boolean): String =
        "RETRY_SAME held_key=${heldKey ?: "none"} retry_key=${retryKey ?: "none"} match=${if (match) 1 else 0}"

    /** The `PIN_OUTCOME` marker, carrying the episode generation. */
    @JvmStatic
    fun pinOutcomeMarker(heldKey: String?, outcome: PinOutcome, episode: Long): String =
        "PIN_OUTCOME key=${heldKey ?: "none"} outcome=${outcome.marker} generation=$episode"

    /** Decides from public proof alone, treating it as full recovery evidence. */
    @JvmStatic
    fun next(
        pinnedKey: String?,
        pinnedAlreadyRetried: Boolean,
        publicProven: Boolean,
        explicitReject: Boolean,
    ): Step = next(pinnedKey, pinnedAlreadyRetried, RecoveryEvidence.ofPublic(publicProven), explicitReject)

    /**
     * Without evidence that permits a retry and without an explicit reject the
     * pin is held; otherwise a pinned key that has not been retried yet is
     * retried once, and anything else advances.
     */
    @JvmStatic
    fun next(
        pinnedKey: String?,
        pinnedAlreadyRetried: Boolean,
        evidence: RecoveryEvidence,
        explicitReject: Boolean,
    ): Step {
        // An explicit reject forwards even with no evidence. With no handle, a reject and an
        // unretried key, the result is RETRY_SAME.
        val forwardToProvenGate = evidence.permitsRetry || explicitReject
        if (!forwardToProvenGate) return Step.HOLD
        // A null key or an already-retried key advances, so a pin gets at most one retry.
        return if (pinnedKey != null && !pinnedAlreadyRetried) Step.RETRY_SAME else Step.ADVANCE
    }

    /** Every step except [Step.HOLD] spends the pin. */
    @JvmStatic
    fun spendsPin(step: Step): Boolean = step != Step.HOLD

    /** An intent counts as an attempt only when admitted and neither deferred nor held. */
    @JvmStatic
    fun countsAsAttempt(admitted: Boolean, deferred: Boolean, held: Boolean): Boolean =
        admitted && !deferred && !held

    /**
     * Delegates to PhysicalProofPolicy so both policies write the same recovered text.
     */
    @JvmStatic
    fun recoveredMarker(generation: Long, transport: String?, physical: String): String =
        PhysicalProofPolicy.recoveredMarker(generation, transport, physical)

    /** What is known about the physical path when a pinned attempt fails. */
    data class RecoveryEvidence @JvmOverloads constructor(
        val handlePresent: Boolean,
        val proverOk: Boolean,
        val publicProven: Boolean = false,
        val prover: PhysicalProver = PhysicalProver.NONE,
    ) {
        /** A retry needs a held handle that its prover confirmed. */
        val permitsRetry: Boolean
            get() = handlePresent && proverOk

        // Blame rests on public proof alone; a handle or prover result without it never permits
        // blame.
        val permitsBlame: Boolean
            get() = publicProven

        // proverOk is not part of this marker, so a failed prover logs like a passing one.
        val marker: String
            get() = "prover=${prover.marker} public=${if (publicProven) 1 else 0} handle=${if (handlePresent) 1 else 0}"

        companion object {
            /**
             * Copies the four proof facts field for field.
             */
            @JvmStatic
            fun of(facts: PhysicalProofFacts): RecoveryEvidence =
                RecoveryEvidence(facts.handlePresent, facts.proverOk, facts.publicProven, facts.prover)

            /**
             * Permits neither retry nor blame, so next holds unless the reject is explicit.
             */
            @JvmStatic
            fun none(): RecoveryEvidence = RecoveryEvidence(false, false)

            /** Public proof stands in for the handle and the prover alike. */
            @JvmStatic
            fun ofPublic(publicProven: Boolean): RecoveryEvidence = RecoveryEvidence(
                publicProven,
                publicProven,
                publicProven,
                if (publicProven) PhysicalProver.PUBLIC else PhysicalProver.NONE,
            )
        }
    }

    /**
     * The marker is the step's text for trail lines.
     */
    enum class Step(val marker: String) {
        /** Re-enqueue the pinned target once more. */
        RETRY_SAME("retry_same"),

        /** Give up on the pinned key and move on. */
        ADVANCE("advance"),

        /** Keep the pin and wait; the pin is not spent. */
        HOLD("hold"),
    }
}
