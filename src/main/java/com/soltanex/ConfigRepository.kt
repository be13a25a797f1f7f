package com.soltanex

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray

/** Loads the tested config from the durable cache, one fresh protected refresh, or the subscription. */
class ConfigRepository @JvmOverloads constructor(
    private val client: ProtectedApiClient,
    private val hwid: String,
    private val store: ConfigStore,
    private val decrypt: (String) -> String = ConfigCrypto::decrypt,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: MarkerSink = MarkerSink { VpnLogger.w(it) },
    private val configPath: String = "/vpnr_config2.enc",
    private val subscriptionJson: () -> String = { "" },
    /**
     * Optional client for the loopback tunnel leg, tried first for
     * [ConfigFetchPath.TUNNEL_FIRST] fetches (see [refresh]). When it
     * misses, the fetch falls back to [client].
     */
    private val tunnelClient: ProtectedApiClient? = null,
) {
    /** In-flight refresh whose result is shared with concurrent waiters. */
    private class Flight {
        val future = CompletableFuture<ConfigLoadResult>()

        /** Set when the owner's fetched body must no longer be committed. */
        @Volatile
        var superseded = false
    }

    @Volatile
    var current: AcceptedConfig? = null
        private set

    @Volatile private var inFlight: Flight? = null

    /** Epoch ms of the last completed fresh fetch attempt. */
    @Volatile private var lastFreshAttemptAt = 0L

    /** Serializes flight membership with the commit decision. */
    private val flightLock = Any()

    fun load(): ConfigLoadResult {
        current?.let { return ConfigLoadResult.Success(it) }
        return runFlight()
    }

    /**
     * Manual refresh: fresh fetch and durable commit. Concurrent callers
     * join the in-flight owner (same single-flight as [load]). Unless
     * [force] is set, a refresh inside [REFRESH_MIN_INTERVAL_MS] of the
     * last fresh attempt is skipped and keeps the published config.
     * [path] is meaningful only when a [tunnelClient] is wired —
     * [ConfigFetchPath.TUNNEL_FIRST] tries the loopback leg first.
     */
    @JvmOverloads
    fun refresh(
        force: Boolean = false,
        path: ConfigFetchPath = ConfigFetchPath.PHYSICAL,
    ): ConfigLoadResult {
        val published = current
        // force bypasses the interval; with nothing published, a refresh always runs.
        if (!force && published != null && !dueForRefresh()) {
            log.emit(
                "CONFIG_REFRESH action=skip reason=min_interval " +
                    "hash=${published.configSha256.take(12)}",
            )
            return ConfigLoadResult.Success(published)
        }
        return runFlight(path)
    }

    /**
     * Retires the in-flight owner: the flight may still complete its fetch,
     * but it must not commit. Returns false when no flight is running.
     */
    fun supersedeInFlight(reason: String): Boolean {
        synchronized(flightLock) {
            val flight = inFlight ?: return false
            // Flagged before the slot is cleared so the owner, still running, sees it at commit
            // and in settle.
            flight.superseded = true
            inFlight = null
        }
        log.emit("CONFIG_REFRESH action=supersede reason=$reason")
        return true
    }

    /**
     * Load the published, durably-cached, or subscription configuration
     * without a network request.
     */
    fun loadCacheOnly(): ConfigLoadResult {
        current?.let { return ConfigLoadResult.Success(it) }
        val encrypted = store.readEncrypted().trim()
        if (encrypted.isEmpty()) return loadSubscription() ?: ConfigLoadResult.Failure("CONFIG_UNAVAILABLE")
        val cached = acceptedFromEncrypted(encrypted, source = "cache", route = "CACHE")
            ?: return loadSubscription() ?: ConfigLoadResult.Failure("CONFIG_CACHE_REJECTED")
        val published = publish(cached)
        // Logged only when this call's config was the one published.
        if (published === cached) safeConfigLog(published)
        return ConfigLoadResult.Success(published)
    }

    /**
     * Re-imports the subscription configuration, allowing it to replace a
     * previously imported subscription config; falls back to [loadCacheOnly].
     */
    fun refreshSubscription(): ConfigLoadResult =
        loadSubscription(replaceExisting = true) ?: loadCacheOnly()

    private fun loadSubscription(replaceExisting: Boolean = false): ConfigLoadResult? {
        return synchronized(flightLock) {
            // synchronized is inline, so these returns leave loadSubscription directly while still
            // holding the lock. With replaceExisting, a published subscription config is
            // re-imported instead of returned.
            current?.takeUnless { replaceExisting && it.source == "subscription" }?.let(ConfigLoadResult::Success)?.let { return it }
            val encrypted = store.readEncrypted().trim()
            val cached = encrypted
                .takeIf(String::isNotEmpty)
                ?.let { acceptedFromEncrypted(it, source = "cache", route = "CACHE") }
            if (cached != null) {
                return ConfigLoadResult.Success(publish(cached))
            }
            val parsed = (ConfigSnapshotParser.parseResult(subscriptionJson()) as? ConfigParseResult.Accepted)
                ?: return current?.let(ConfigLoadResult::Success)
            val accepted = AcceptedConfig(parsed.snapshot, "subscription", "tenant-subscription", clock())
            // No encrypted copy is written for subscription material.
            if (!store.commit("", accepted)) return ConfigLoadResult.Failure("CONFIG_COMMIT_FAILED")
            current = accepted
            safeConfigLog(accepted)
            ConfigLoadResult.Success(accepted)
        }
    }

    /** True when no fresh attempt exists yet, or the interval has fully elapsed.
     *  A backward clock step counts as elapsed, so a miscalibrated clock
     *  never permanently blocks refresh. */
    private fun dueForRefresh(): Boolean {
        val last = lastFreshAttemptAt
        if (last == 0L) return true
        val elapsed = clock() - last
        // Due unless 0 <= elapsed < 900_000 ms. With last = 1_000_000, a clock of 1_600_000 gives
        // 600_000 (not due), 1_900_000 gives 900_000 (due), and 999_000 gives -1_000 (due).
        return elapsed !in 0 until REFRESH_MIN_INTERVAL_MS
    }

    private fun runFlight(
        path: ConfigFetchPath = ConfigFetchPath.PHYSICAL,
    ): ConfigLoadResult {
        val flight: Flight
        val isOwner: Boolean
        synchronized(flightLock) {
            val existing = inFlight
            if (existing != null) {
                flight = existing
                isOwner = false
            } else {
                flight = Flight()
                inFlight = flight
                isOwner = true
            }
        }
        if (!isOwner) {
            return try {
                // A waiter shares the owner's result, including a superseded failure. It never
                // starts its own fetch.
                flight.future.get(JOIN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                // Detached waiter result: deliberately no clock feed.
                log.emit(
                    "API_SINGLEFLIGHT op=config generation=0 " +
                        "action=join_timeout waited=$JOIN_TIMEOUT_MS",
                )
                // The owner keeps running; this waiter alone falls back to local material.
                loadCacheOnly()
            }
        }
        val result = try {
            loadFreshOrCache(flight, path)
        } catch (_: Throwable) {
            ConfigLoadResult.Failure("CONFIG_UNAVAILABLE")
        }
        // Settle before completing so waiters receive the published result, not the raw one.
        val settled = settle(flight, result)
        flight.future.complete(settled)
        return settled
    }

    /**
     * Publication under [flightLock]: only a fresh config may replace an
     * already published one.
     */
    private fun publish(accepted: AcceptedConfig): AcceptedConfig = synchronized(flightLock) {
        // Fresh always wins; cache or subscription material only fills an empty slot.
        if (accepted.source == "fresh" || current == null) {
            current = accepted
            accepted
        } else {
            current!!
        }
    }

    /**
     * Owner completion. A superseded owner is released and every waiter is
     * completed with the same failure; it never publishes.
     */
    private fun settle(
        flight: Flight,
        result: ConfigLoadResult,
    ): ConfigLoadResult {
        val superseded = synchronized(flightLock) {
            // Identity check: after a supersede a newer flight may own the slot, and it must not
            // be cleared here.
            if (inFlight === flight) inFlight = null
            flight.superseded
        }
        if (superseded) return ConfigLoadResult.Failure("CONFIG_REFRESH_SUPERSEDED")
        if (result !is ConfigLoadResult.Success) return result
        val accepted = publish(result.accepted)
        // When an existing config wins publication, callers get that config rather than the loaded
        // one.
        return if (accepted === result.accepted) result else ConfigLoadResult.Success(accepted)
    }

    private fun loadFreshOrCache(
        flight: Flight,
        path: ConfigFetchPath,
    ): ConfigLoadResult {
        var fresh: ConfigSnapshot? = null
        var freshEncrypted = ""
        // Which legs served the accepted body, for the config log marker.
        var walkedFallbacks = false
        var filledFromCopy = false

        fun accept(candidate: ProtectedApiResponse): Boolean {
            if (candidate.code != 200) return false
            val encrypted = candidate.bodyText().trim()
            if (encrypted.isEmpty()) return false
            // Decrypt or parse failures are a rejection, not an error, so the next candidate can
            // be tried.
            val parsed = try {
                ConfigSnapshotParser.parseResult(decrypt(encrypted))
            } catch (_: Throwable) {
                ConfigParseResult.RootRejected(ConfigRejectCode.MALFORMED_ROOT)
            }
            val accepted = parsed as? ConfigParseResult.Accepted ?: return false
            fresh = accepted.snapshot
            freshEncrypted = encrypted
            return true
        }

        // Non-primary bodies are accepted, and fallback bases walked, only on
        // a cold start with nothing published or cached.
        val coldStart by lazy { current == null && store.readEncrypted().isBlank() }

        fun acceptPrimary(candidate: ProtectedApiResponse): Boolean {
            val isPrimary = ConfigSources.mayReplaceAccepted(candidate)
            // Short-circuit: coldStart, and its store read, is consulted only for non-primary
            // bodies.
            val payloadOk = (isPrimary || coldStart) && accept(candidate)
            if (payloadOk && !isPrimary) filledFromCopy = true
            return payloadOk
        }

        fun fetch(leg: ProtectedApiClient): ProtectedApiResponse? =
            leg.getFromPrimary(configPath, hwid, ::acceptPrimary)
                ?: if (coldStart) {
                    walkedFallbacks = true
                    leg.getAfterPrimary(configPath, hwid, ::accept)
                } else null

        // TUNNEL_FIRST only matters when a tunnel leg is actually wired;
        // a tunnel miss falls back to the physical leg.
        val tunnelLeg = tunnelClient?.takeIf { path == ConfigFetchPath.TUNNEL_FIRST }
        var response: ProtectedApiResponse? = null
        if (tunnelLeg != null) {
            // Tunnel-leg exceptions count as a miss. Physical-leg exceptions propagate to
            // runFlight and become CONFIG_UNAVAILABLE.
            response = try {
                fetch(tunnelLeg)
            } catch (_: Exception) {
                null
            }
            if (response == null) log.emit("CONFIG_REFRESH leg=tunnel result=miss action=physical")
        }
        if (response == null) response = fetch(client)
        // Stamped after every fetch attempt, including misses and rejected bodies, so the min
        // interval also throttles failing refreshes. Waiters that time out never reach this.
        lastFreshAttemptAt = clock()
        val parsed = fresh
        if (response != null && parsed != null) {
            val accepted = AcceptedConfig(parsed, "fresh", response.route.label, clock())
            val committed = synchronized(flightLock) {
                // The superseded check and the commit share flightLock with supersedeInFlight, so
                // a flight retired between fetch and commit never writes the store.
                if (flight.superseded) {
                    null
                } else {
                    store.commit(freshEncrypted, accepted)
                }
            }
            when (committed) {
                null -> return ConfigLoadResult.Failure("CONFIG_REFRESH_SUPERSEDED")
                false -> return ConfigLoadResult.Failure("CONFIG_COMMIT_FAILED")
                true -> Unit
            }
            safeConfigLog(
                accepted,
                when {
                    // Fallback walking takes precedence over a copy fill in the marker.
                    walkedFallbacks -> "all"
                    filledFromCopy -> "copy"
                    else -> "primary"
                },
            )
            return ConfigLoadResult.Success(accepted)
        }
        // A failed refresh keeps the published config and writes nothing.
        current?.let {
            log.emit("CONFIG_REFRESH action=keep_last_good hash=${it.configSha256.take(12)}")
            return ConfigLoadResult.Success(it)
        }
        val cached = store.readEncrypted().trim()
        if (cached.isEmpty()) {
            return loadSubscription() ?: ConfigLoadResult.Failure("CONFIG_UNAVAILABLE")
        }
        val accepted = acceptedFromEncrypted(
            cached,
            source = "cache",
            route = "CACHE",
        ) ?: return loadSubscription() ?: ConfigLoadResult.Failure("CONFIG_CACHE_REJECTED")
        // Not published here; settle publishes it, and it only takes an empty slot.
        safeConfigLog(accepted)
        return ConfigLoadResult.Success(accepted)
    }

    /** One marker line with the config's provenance, hash and counts; no hosts, keys or raw json. */
    private fun safeConfigLog(accepted: AcceptedConfig, legs: String = "-") {
        val s = accepted.snapshot
        log.emit(
            "CONFIG_ACCEPTED source=${accepted.source} route=${accepted.route} legs=$legs " +
                "hash=${accepted.configSha256.take(12)} app=${JSONArray(s.appServersJson).length()} " +
                "submarine=${s.submarineProfiles.size} xhttp=${s.xhttp != null} " +
                "quarantined=${accepted.quarantinedItems.size}",
        )
    }

    private fun acceptedFromEncrypted(
        encrypted: String,
        source: String,
        route: String,
    ): AcceptedConfig? {
        val parsed = try {
            ConfigSnapshotParser.parseResult(decrypt(encrypted))
        } catch (_: Throwable) {
            ConfigParseResult.RootRejected(ConfigRejectCode.MALFORMED_ROOT)
        }
        val snapshot = (parsed as? ConfigParseResult.Accepted)?.snapshot ?: return null
        return AcceptedConfig(snapshot, source, route, clock())
    }

    private companion object {
        /**
         * 20 s wait for a joined waiter before it falls back to loadCacheOnly.
         */
        const val JOIN_TIMEOUT_MS = 20_000L

        // Wide enough that tap spam and reconnect churn never hammer the
        // origins; short enough that one missed republish self-heals.
        const val REFRESH_MIN_INTERVAL_MS = 15L * 60_000L
    }
}
