package com.soltanex

import android.content.Context
import java.util.concurrent.TimeUnit

/** Product wiring: which edge config to use, when to stand down, and where marks live. */
class ApiEdgeRouting @JvmOverloads constructor(
    private val edgeConfig: () -> TenantApiEdge?,
    private val networkKey: () -> String?,
    private val memory: ApiEdgeStickiness = ApiEdgeStickiness.shared,
    private val log: MarkerSink = MarkerSink { runCatching { VpnLogger.i(it) } },
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    /** RU region decision; the live wiring supplies a SIM/network read. */
    private val inRegion: () -> Boolean = { true },
    /** Wall clock anchoring persisted backoffs and Retry-After dates. */
    private val wallClock: () -> Long = System::currentTimeMillis,
    private val store: ApiEdgeBackoffStore? = null,
) {
    @JvmOverloads
    fun plan(
        direct: ProtectedApiRoute,
        labelPrefix: String,
        request: ProtectedApiRequest,
        mode: ApiNetworkMode,
        fallbacks: List<List<ProtectedApiRoute>> = emptyList(),
    ): ProtectedApiPlan {
        // With no outcome attached, a dormant plan records no marks: the direct route alone comes
        // first, then the fallbacks.
        val dormant = ProtectedApiPlan(listOf(listOf(direct)) + fallbacks)
        // Tenant/endpoint eligibility only: mode, region and backoff are re-checked on every plan below.
        val edge = edgeConfig()?.takeIf { ApiEdgeConfig.eligible(request.path, it) } ?: return dormant
        // The foreign-VPN check comes before the region check, so under a foreign VPN the skip
        // reason logged is foreign_vpn.
        if (mode == ApiNetworkMode.FOREIGN_VPN) {
            // Under a foreign VPN the edge routes are not used.
            if (memory.noteSkip("foreign_vpn")) log.emit("API_EDGE_SKIP reason=foreign_vpn")
            return dormant
        }
        if (!inRegion()) {
            if (memory.noteSkip("region")) log.emit("API_EDGE_SKIP reason=region")
            return dormant
        }
        memory.noteNoSkip()
        // Persisted backoffs are offered before the backoff check below, so a restored backoff
        // already applies to this plan.
        store?.let { memory.restoreOnce(clock(), wallClock(), it::read) }
        // Without a network key there is nowhere to keep marks, so edges are not tried.
        val nw = networkKey() ?: return dormant
        if (memory.inBackoff(nw, clock()) {
                log.emit("API_EDGE_BACKOFF action=end")
            }) return dormant
        val edges = TenantRouting.edgeRoutes(edge, labelPrefix)
        val sticky = memory.winnerOn(nw) {
            log.emit("API_EDGE_STICKY action=reset reason=network")
        }
        val primary = TenantRouting.primaryStages(direct, edges, sticky)
        val budget = if (request.method == "POST") ApiEdgeConfig.POST_STAGE_BUDGET_MS else ApiEdgeConfig.GET_STAGE_BUDGET_MS
        return ProtectedApiPlan(primary + fallbacks, primary.size, budget,
            Outcome(nw, edges.size))
    }

    private inner class Outcome(
        private val key: String,
        private val edgeCount: Int,
    ) : ProtectedApiOutcome {
        private var rested = false
        /**
         * This set also serves as the lock for rested.
         */
        private val failedIps = HashSet<String>()

        override fun answered(route: ProtectedApiRoute, response: ProtectedApiResponse, accepted: Boolean) {
            // Only edge routes leave marks; answers from direct or fallback routes change nothing.
            if (!route.cdnEdge) return
            val code = response.code
            if (accepted) {
                memory.win(key, route.dialHost).takeIf { it }?.let {
                    log.emit("API_EDGE_STICKY action=set route=${route.label}")
                }
                return
            }
            if (ApiEdgeConfig.isRefusal(code)) {
                forget(route, "refused")
                // The wall clock is passed because Retry-After may be an HTTP date rather than a
                // number of seconds.
                val ms = ApiEdgeConfig.backoffMs(code, response.headers["retry-after"], wallClock())
                rest(route, ms, when (code) { 429 -> "throttled"; 403 -> "refused"; else -> "server" })
            } else if (code in 200..299) {
                // a 2xx that was not accepted: stop preferring this edge
                forget(route, "unaccepted")
            }
            // other codes leave no mark
        }

        /**
         * Waits up to [waitMs] until the edge state lets this attempt go, skip or stop.
         */
        override fun enterEdge(route: ProtectedApiRoute, waitMs: Long): EdgeEntry {
            // The deadline uses System.nanoTime directly because the wait below takes real
            // nanoseconds; a waitMs of 2000 gives 2_000_000_000.
            val deadline = System.nanoTime() + waitMs * 1_000_000
            while (true) {
                when (val e = memory.tryEnterEdge(key, route.dialHost, this, clock())) {
                    ApiEdgeStickiness.Entry.Go -> return EdgeEntry.GO
                    ApiEdgeStickiness.Entry.Skip -> return EdgeEntry.SKIP
                    ApiEdgeStickiness.Entry.Stop -> return EdgeEntry.STOP
                    is ApiEdgeStickiness.Entry.Wait -> {
                        val rest = deadline - System.nanoTime()
                        // Running out of time or a timed-out wait ends this attempt as STOP, not
                        // SKIP.
                        if (rest <= 0 || !e.done.await(rest, TimeUnit.NANOSECONDS)) {
                            log.emit("API_EDGE_PROBE action=gave_up route=${route.label}")
                            return EdgeEntry.STOP
                        }
                        // woke for a state change — try again
                    }
                }
            }
        }

        override fun finished() {
            // This outcome is passed as the owner of the probe it ends.
            memory.endProbe(key, this)
        }

        /**
         * Backs off once every edge IP of this plan has failed; the same IP is never
         * counted twice against the threshold.
         */
        override fun failed(route: ProtectedApiRoute) {
            if (!route.cdnEdge) return
            forget(route, "failed")
            val fire = synchronized(failedIps) {
                // For example, with an edgeCount of 3, failures on A, A and B do not fire, but a
                // later failure on C does.
                failedIps += route.dialHost
                failedIps.size >= edgeCount
            }
            // When every edge IP has failed, the backoff lasts 15 minutes.
            if (fire) rest(route, ApiEdgeConfig.BACKOFF_MS, "failed")
        }

        /** Only the first rest of this outcome takes effect; later ones are dropped. */
        private fun rest(route: ProtectedApiRoute, ms: Long, reason: String) {
            val first = synchronized(failedIps) {
                if (rested) false else { rested = true; true }
            }
            if (!first) return
            // The end is given on the monotonic clock, and the length is given alongside it.
            memory.backOff(key, clock() + ms, ms)
            // Both clocks are exported so a persisted backoff can be re-anchored after a restart.
            store?.write(memory.export(clock(), wallClock()))
            log.emit("API_EDGE_BACKOFF action=start route=${route.label} reason=$reason min=${ms / 60_000}")
        }

        private fun forget(route: ProtectedApiRoute, reason: String) {
            memory.lose(key, route.dialHost).takeIf { it }?.let {
                log.emit("API_EDGE_STICKY action=clear route=${route.label} reason=$reason")
            }
        }
    }

    companion object {
        /**
         * @param tenant the active tenant, or null; its id prefixes the network key.
         */
        @JvmStatic
        fun live(
            context: Context,
            tenant: Tenant?,
            transport: AndroidProtectedApiTransport,
        ): ApiEdgeRouting {
            // The application context is used because the region lambda outlives this call.
            val app = context.applicationContext
            // The network key is prefixed with the tenant id, so marks are kept per tenant and
            // network; a null tenant gives the prefix "null".
            return ApiEdgeRouting(
                edgeConfig = { ApiEdgeConfig.effective(tenant, ApiEdgeConfig.acceptedSectionJson()) },
                networkKey = { transport.physicalNetworkKey()?.let { "${tenant?.id}/$it" } },
                inRegion = { ApiEdgeRegion.inRussia(app) },
                store = PrefsApiEdgeBackoffStore,
            )
        }
    }
}
