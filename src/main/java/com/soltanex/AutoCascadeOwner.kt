/*
 * Keeps per-generation bookkeeping for candidate keys: which were tried, which are spent, whether
 * the single config refresh was used, and which key was committed. Every public method is
 * synchronized on the instance. Callers start a generation with beginGeneration and pass that
 * number to later calls. A call with any other number is stale: it leaves state alone and usually
 * emits a stale marker. Bad-key quarantine lives in the registry, which beginGeneration does not
 * clear, and every outcome is reported as a text marker through the sink.
 */
package com.soltanex

class AutoCascadeOwner @JvmOverloads constructor(
    private val registry: BadCandidateRegistry = BadCandidateRegistry(),
    private val sink: MarkerSink = MarkerSink { VpnLogger.w(it) },
) {
    enum class Admission {
        ADMIT,
        REJECT_STALE,
        REJECT_BAD,
        REJECT_ALREADY_TRIED,
    }

    enum class AuthAction {
        REFRESH_CONFIG,
        QUARANTINE_AND_ADVANCE,
    }

    // Starts at -1, so until beginGeneration runs, only calls that pass -1 are treated as current.
    private var generation = -1L
    // Keys admitted or settled locally in this generation, stored by text, so two keys with equal
    // text count as one.
    private val tried = linkedSetOf<String>()
    // Keys whose turn has ended in this generation; commit refuses any key in this set.
    private val spent = linkedSetOf<String>()
    private var refreshedThisGeneration = false
    private var committed: CandidateKey? = null

    @Synchronized
    fun beginGeneration(newGeneration: Long) {
        // Repeating the current generation is a no-op, so tried, spent and the refresh flag
        // survive a duplicate call.
        if (newGeneration == generation) return
        generation = newGeneration
        tried.clear()
        spent.clear()
        refreshedThisGeneration = false
        committed = null
    }

    @Synchronized fun currentGeneration(): Long = generation

    @Synchronized fun committedKey(): CandidateKey? = committed

    @Synchronized
    fun admit(gen: Long, key: CandidateKey): Admission {
        if (gen != generation) return Admission.REJECT_STALE
        // Stale is checked before bad, and bad before tried. A bad key is never added to tried, so
        // after liftQuarantine it can still be admitted in the same generation.
        if (registry.isBad(key)) return Admission.REJECT_BAD
        // add returns false for a duplicate, so the check and the recording happen in one step.
        // Admitting key A twice gives ADMIT and then REJECT_ALREADY_TRIED.
        if (!tried.add(key.text)) return Admission.REJECT_ALREADY_TRIED
        return Admission.ADMIT
    }

    @Synchronized
    fun liftQuarantine(key: CandidateKey): Boolean = registry.lift(key)

    @Synchronized
    fun eligible(gen: Long, key: CandidateKey): Boolean =
        gen == generation && !registry.isBad(key) && !tried.contains(key.text)

    @Synchronized
    fun nextEligible(gen: Long, candidates: List<CandidateKey>): CandidateKey? {
        if (gen != generation) return null
        // Returns the first eligible key in list order, or null if the generation is stale or no
        // key qualifies. The chosen key is not added to tried.
        return candidates.firstOrNull { !registry.isBad(it) && !tried.contains(it.text) }
    }

    @Synchronized fun isSpent(gen: Long, key: CandidateKey): Boolean = gen == generation && spent.contains(key.text)

    @Synchronized
    @JvmOverloads
    fun onOutcome(gen: Long, key: CandidateKey, outcome: CandidateOutcome, stage: String, status: Int? = null): Boolean {
        if (gen != generation) {
            // A stale outcome never reaches the registry and is logged as outcome=stale
            // action=keep.
            sink.emit(failMarker(key, gen, stage, status, CandidateOutcome.STALE, marked = false))
            return false
        }
        // The registry is called even for READY, and its result is what this method returns.
        val marked = registry.mark(key, outcome)
        if (outcome != CandidateOutcome.READY) {
            // Only non-READY outcomes whose endsEpisodeTurn flag is set become spent. Other
            // failures stay committable.
            if (outcome.endsEpisodeTurn) spent.add(key.text)
            sink.emit(failMarker(key, gen, stage, status, outcome, marked))
        }
        return marked
    }

    /**
     * Settles a candidate without blaming it: it is never marked bad, but it is
     * tried and spent this generation, and the emitted marker ends the turn.
     */
    @Synchronized
    fun settleLocal(gen: Long, key: CandidateKey, stage: String): Boolean {
        if (gen != generation) {
            sink.emit(failMarker(key, gen, stage, null, CandidateOutcome.STALE, marked = false))
            return false
        }
        tried.add(key.text)
        spent.add(key.text)
        sink.emit("AUTO_CANDIDATE_SETTLED key=${key.text} generation=$gen stage=$stage blame=0 marked=0 action=end_turn")
        return true
    }

    @Synchronized
    fun onAuthRejected(gen: Long, key: CandidateKey, status: Int): AuthAction {
        if (gen != generation) {
            sink.emit(failMarker(key, gen, "hysteria_auth", status, CandidateOutcome.STALE, marked = false))
            // A stale rejection still tells the caller to advance, but it marks nothing.
            return AuthAction.QUARANTINE_AND_ADVANCE
        }
        // Only one refresh is allowed per generation, shared by all keys. If key A is rejected
        // first, the config is refreshed and A is not marked. A later rejection of key B in the
        // same generation marks B bad.
        if (!refreshedThisGeneration) {
            refreshedThisGeneration = true
            sink.emit("AUTO_CANDIDATE_FAIL key=${key.text} generation=$gen stage=hysteria_auth status=$status action=refresh_config")
            return AuthAction.REFRESH_CONFIG
        }
        registry.mark(key, CandidateOutcome.AUTH_REJECTED)
        sink.emit("AUTO_CANDIDATE_FAIL key=${key.text} generation=$gen stage=hysteria_auth status=$status action=mark_bad")
        return AuthAction.QUARANTINE_AND_ADVANCE
    }

    @Synchronized
    fun onRefreshUnchanged(gen: Long, key: CandidateKey, status: Int): AuthAction {
        if (gen != generation) {
            sink.emit(failMarker(key, gen, "hysteria_auth", status, CandidateOutcome.STALE, marked = false))
            return AuthAction.QUARANTINE_AND_ADVANCE
        }
        // Marks the key bad whether or not a refresh was used.
        registry.mark(key, CandidateOutcome.AUTH_REJECTED)
        sink.emit("AUTO_CANDIDATE_FAIL key=${key.text} generation=$gen stage=hysteria_auth status=$status action=mark_bad")
        return AuthAction.QUARANTINE_AND_ADVANCE
    }

    @Synchronized fun refreshUsedThisGeneration(): Boolean = refreshedThisGeneration

    @Synchronized
    fun advance(gen: Long, from: CandidateKey?, to: CandidateKey?) {
        if (gen != generation) return
        // Only the key being left is recorded, as spent, which blocks its commit. The target key
        // is not recorded.
        from?.let { spent.add(it.text) }
        sink.emit("AUTO_ADVANCE from=${from?.text ?: "none"} to=${to?.text ?: "none"} generation=$gen")
    }

    @Synchronized
    fun commit(gen: Long, key: CandidateKey, evidence: CommitEvidence): Boolean {
        if (gen != generation) {
            sink.emit(failMarker(key, gen, "commit", null, CandidateOutcome.STALE, marked = false))
            return false
        }
        // Checks run in the order stale, spent, then evidence. A refusal leaves any earlier
        // committed key unchanged.
        if (spent.contains(key.text)) {
            sink.emit("AUTO_COMMIT_REFUSED key=${key.text} generation=$gen stage=commit_gate reason=already_spent")
            return false
        }
        if (!evidence.complete) {
            sink.emit(
                "AUTO_CANDIDATE_FAIL key=${key.text} generation=$gen stage=commit_gate status=none " +
                    "action=refuse missing=${missing(evidence)}",
            )
            return false
        }
        // A later successful commit overwrites this value. The key is not added to spent or tried.
        committed = key
        sink.emit("AUTO_COMMIT key=${key.text} generation=$gen socks_up=1 tunnel_probe=ok probe=ok")
        return true
    }

    private fun missing(evidence: CommitEvidence): String {
        val missing = buildList {
            if (!evidence.upstreamStarted) add("upstream")
            if (!evidence.socksReady) add("socks")
            if (!evidence.hevStarted) add("hev")
            if (!evidence.probeOk) add("probe")
        }
        // With upstream started and probe ok but socks and hev missing, this gives "socks+hev". If
        // all four flags are true, it gives "none".
        return missing.joinToString("+").ifEmpty { "none" }
    }

    // A null status prints as none, and the outcome name is lowercased, so STALE prints as stale.
    // The action is mark_bad only when marked is true.
    private fun failMarker(
        key: CandidateKey,
        gen: Long,
        stage: String,
        status: Int?,
        outcome: CandidateOutcome,
        marked: Boolean,
    ): String =
        "AUTO_CANDIDATE_FAIL key=${key.text} generation=$gen stage=$stage " +
            "status=${status ?: "none"} outcome=${outcome.name.lowercase()} " +
            "action=${if (marked) "mark_bad" else "keep"}"
}
