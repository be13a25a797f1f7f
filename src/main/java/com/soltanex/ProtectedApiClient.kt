/*
 * Sends a request over ordered stages of routes and returns the first response the caller's accept
 * predicate approves, or null. Each public method builds a ProtectedApiRequest and calls execute.
 * execute picks a plan (fixed stages, planner output or the static routeStages), slices it, orders
 * it for the network mode, then races each stage's eligible routes on a short-lived thread pool
 * under a deadline. Flags that persist across stages record which kinds of route answered or may
 * have sent the request, and later stages are skipped on that basis. The plan's optional outcome
 * is told of edge entry, each answer or failure, and the finish.
 */
package com.soltanex

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A perStageDeadlineMs of 0 means the deadline set when execute starts is never reset, so one
 * budget covers every stage.
 */
class ProtectedApiClient @JvmOverloads constructor(
    private val transport: ProtectedApiTransport,
    private val routeStages: List<List<ProtectedApiRoute>> = ROUTE_STAGES,
    private val perStageDeadlineMs: Long = 0L,
    /**
     * Optional planner invoked per request with the current [ApiNetworkMode].
     * When null, or when planning fails, the static [routeStages] are used.
     */
    private val planner: ProtectedApiRoutePlanner? = null,
) {
    /**
     * Accepts any 2xx by default, while the GET and POST helpers below default to exactly 200.
     */
    @JvmOverloads
    fun request(
        request: ProtectedApiRequest,
        accept: (ProtectedApiResponse) -> Boolean = { response -> response.code in 200..299 },
    ): ProtectedApiResponse? = execute(request, accept)

    @JvmOverloads
    fun get(
        path: String,
        hwid: String,
        accept: (ProtectedApiResponse) -> Boolean = { response -> response.code == 200 },
    ): ProtectedApiResponse? {
        return execute(ProtectedApiRequest("GET", path, hwid), accept)
    }

    /**
     * Uses only the first stage of ROUTE_STAGES and ignores both the planner and the constructor's
     * routeStages.
     */
    @JvmOverloads
    fun getFromSelectel(
        path: String,
        hwid: String,
        accept: (ProtectedApiResponse) -> Boolean = { response -> response.code == 200 },
    ): ProtectedApiResponse? = execute(
        request = ProtectedApiRequest("GET", path, hwid),
        accept = accept,
        fixedStages = SELECTEL_STAGES,
    )

    /**
     * Runs only the plan's first primaryStages stages, and its per-stage budget comes only from
     * the plan's deadline, never from perStageDeadlineMs.
     */
    @JvmOverloads
    fun getFromPrimary(
        path: String,
        hwid: String,
        accept: (ProtectedApiResponse) -> Boolean = { response -> response.code == 200 },
    ): ProtectedApiResponse? = execute(
        request = ProtectedApiRequest("GET", path, hwid),
        accept = accept,
        slice = Slice.PRIMARY,
    )

    /**
     * Runs the stages after the primary ones, with perStageDeadlineMs as the only per-stage
     * budget.
     */
    @JvmOverloads
    fun getAfterPrimary(
        path: String,
        hwid: String,
        accept: (ProtectedApiResponse) -> Boolean = { response -> response.code == 200 },
    ): ProtectedApiResponse? = execute(
        request = ProtectedApiRequest("GET", path, hwid),
        accept = accept,
        slice = Slice.AFTER_PRIMARY,
    )

    @JvmOverloads
    fun post(
        path: String,
        hwid: String,
        body: ByteArray,
        contentType: String = "text/plain; charset=utf-8",
        accept: (ProtectedApiResponse) -> Boolean = { response -> response.code == 200 },
    ): ProtectedApiResponse? {
        return execute(ProtectedApiRequest("POST", path, hwid, body, contentType), accept)
    }

    private enum class Slice { ALL, PRIMARY, AFTER_PRIMARY }

    /**
     * maySent is false only when the transport threw ApiRequestNotSentException, so true means the
     * request may have reached the server.
     */
    private class Attempt(
        val route: ProtectedApiRoute,
        val response: ProtectedApiResponse?,
        val maySent: Boolean,
    )

    private fun execute(
        request: ProtectedApiRequest,
        accept: (ProtectedApiResponse) -> Boolean,
        slice: Slice = Slice.ALL,
        fixedStages: List<List<ProtectedApiRoute>>? = null,
    ): ProtectedApiResponse? {
        /**
         * For example, a POST of 65,536 bytes or more gets a 60 s starting deadline instead of 15
         * s, and its routes are tried one at a time.
         */
        val largeUpload = request.method == "POST" && request.body.size >= LARGE_UPLOAD_THRESHOLD_BYTES
        var deadlineNanos = System.nanoTime() + (if (largeUpload) LARGE_UPLOAD_DEADLINE_MS else STAGE_DEADLINE_MS) * 1_000_000L
        /**
         * A transport that does not report a mode, or whose report throws, is treated as NO_VPN.
         */
        val mode = (transport as? ApiNetworkModeAware)?.let { aware ->
            try {
                aware.networkMode()
            } catch (error: Exception) {
                null
            }
        } ?: ApiNetworkMode.NO_VPN
        val fullPlan = when {
            fixedStages != null -> ProtectedApiPlan(fixedStages)
            planner != null -> try {
                planner.plan(request, mode)
            } catch (error: Exception) {
                warn("ProtectedApiClient plan failed: ${error.javaClass.simpleName}")
                ProtectedApiPlan(routeStages)
            }
            else -> ProtectedApiPlan(routeStages)
        }
        val sliced = when (slice) {
            Slice.ALL -> fullPlan.stages
            Slice.PRIMARY -> fullPlan.stages.take(fullPlan.primaryStages)
            Slice.AFTER_PRIMARY -> fullPlan.stages.drop(fullPlan.primaryStages)
        }
        /**
         * Returning here, before the try, means outcome.finished is not called for an empty slice.
         */
        if (sliced.isEmpty()) return null
        // Per-stage budget: the planner's deadline wins where set. PRIMARY does not
        // inherit perStageDeadlineMs; AFTER_PRIMARY uses only perStageDeadlineMs.
        val baseStageBudgetMs = when (slice) {
            Slice.ALL -> (fullPlan.stageDeadlineMs ?: perStageDeadlineMs)
            Slice.PRIMARY -> (fullPlan.stageDeadlineMs ?: 0L)
            Slice.AFTER_PRIMARY -> perStageDeadlineMs
        }
        /**
         * The flags below live for the whole call, so an answer or a possible send in one stage
         * shapes every later stage.
         */
        val stages = ApiNetworkModePolicy.orderStages(mode, sliced)
        val outcome = fullPlan.outcome
        var directAnswered = false
        var directMaySent = false
        var edgeMaySent = false
        var frontMaySent = false
        var edgeAnswered = false
        var edgeStopped = false
        return try {
        stages@ for (stage in stages) {
            // CDN edge routes are dropped under FOREIGN_VPN, and so is any route that does not
            // serve the path.
            val eligible = stage.filter {
                ProtectedApiPolicy.routeServesPath(it, request.path) &&
                    (!it.cdnEdge || mode != ApiNetworkMode.FOREIGN_VPN)
            }
            if (eligible.isEmpty()) continue
            // A stage counts as an edge stage only when every eligible route is cdnEdge, so a
            // mixed stage is treated as direct.
            val edgeStage = eligible.all { it.cdnEdge }
            // Once a direct route has given a non-gateway answer, an edge has answered, or the
            // outcome has stopped edges, all later edge-only stages are skipped.
            if ((directAnswered || edgeAnswered || edgeStopped) && edgeStage) continue
            // A POST is not repeated where it could arrive twice: any possible edge or front send
            // blocks all later stages, while a possible direct send blocks only edge stages.
            if (request.method == "POST" && (edgeMaySent || frontMaySent || (edgeStage && directMaySent))) continue
            if (edgeStage && outcome != null) {
                // With no per-stage budget the outcome is still given the 15 s default.
                val effectiveBudget = if (baseStageBudgetMs > 0L) baseStageBudgetMs else STAGE_DEADLINE_MS
                when (outcome.enterEdge(eligible.first(), effectiveBudget)) {
                    EdgeEntry.GO -> Unit
                    EdgeEntry.SKIP -> continue@stages
                    EdgeEntry.STOP -> { edgeStopped = true; continue@stages }
                }
            }
            // With a base of 5,000 ms and a large upload, the stage budget becomes 60,000 ms.
            if (baseStageBudgetMs > 0L) {
                val stageBudgetMs = if (largeUpload) maxOf(baseStageBudgetMs, LARGE_UPLOAD_DEADLINE_MS) else baseStageBudgetMs
                deadlineNanos = System.nanoTime() + stageBudgetMs * 1_000_000L
            }
            val waves = if (largeUpload) eligible.map { listOf(it) } else listOf(eligible)
            for (wave in waves) {
                // Running out of time ends the whole call with null; the outer finally still calls
                // finished.
                if (System.nanoTime() >= deadlineNanos) return null
                // Threads are daemons, so an attempt stuck in the transport does not keep the JVM
                // alive.
                val pool = Executors.newFixedThreadPool(wave.size) { runnable ->
                    Thread(runnable, "service-protected-api").apply { isDaemon = true }
                }
                // settled is shared with worker threads, while seen is touched only by this
                // thread.
                val settled = ConcurrentHashMap.newKeySet<ProtectedApiRoute>()
                val seen = HashSet<ProtectedApiRoute>()
                try {
                    val completion = ExecutorCompletionService<Attempt>(pool)
                    for (route in wave) {
                        completion.submit(Callable { attemptRoute(route, request, outcome, settled) })
                    }
                    // return@repeat only ends one iteration, so after the deadline the remaining
                    // iterations pass without waiting.
                    repeat(wave.size) {
                        val waitNanos = deadlineNanos - System.nanoTime()
                        if (waitNanos <= 0L) return@repeat
                        val attempt = completion.poll(waitNanos, TimeUnit.NANOSECONDS)?.get() ?: return@repeat
                        seen.add(attempt.route)
                        // An apiFront route that returned a response is not flagged; direct and
                        // edge routes are flagged whenever they may have sent.
                        if (attempt.maySent) when {
                            attempt.route.cdnEdge -> edgeMaySent = true
                            attempt.route.apiFront -> if (attempt.response == null) frontMaySent = true
                            else -> directMaySent = true
                        }
                        val response = attempt.response ?: return@repeat
                        // A direct gateway failure does not count as an answer, so later edge
                        // stages stay open.
                        if (!attempt.route.cdnEdge && !ProtectedApiPolicy.isGatewayFailure(response.code)) {
                            directAnswered = true
                        }
                        val accepted = accept(response)
                        outcome?.answered(attempt.route, response, accepted)
                        // The first accepted response wins; the finally below interrupts the other
                        // routes still in flight.
                        if (accepted) return response
                        if (attempt.route.cdnEdge) {
                            edgeAnswered = true
                            // A rejected edge answer ends the call unless directMayFollowEdge
                            // allows its code.
                            if (!ProtectedApiPolicy.directMayFollowEdge(response.code)) return null
                        }
                    }
                    // Routes that never reported back may still have reached the server.
                    for (route in wave) if (route !in seen) when {
                        route.cdnEdge -> edgeMaySent = true
                        route.apiFront -> frontMaySent = true
                        else -> directMaySent = true
                    }
                    // Routes that finished already reported through attemptRoute. Only unsettled
                    // ones are reported here, and settling claims the report, so an attempt
                    // interrupted below does not report the route a second time.
                    if (outcome != null) for (route in wave) if (settled.add(route)) outcome.failed(route)
                } finally {
                    // Interrupted attempts find their route already settled above, so they do not
                    // report it again.
                    pool.shutdownNow()
                }
            }
        }
            // Every stage was tried or skipped without an accepted response.
            null
        } finally {
            // Runs on every exit after the slice check, including an accepted return and an
            // exception.
            outcome?.finished()
        }
    }

    /**
     * Only ApiRequestNotSentException clears maySent, and its cause is logged in its place. Adding
     * to settled in the catch claims the failure report, and the finally marks successful routes
     * settled too, so execute never reports them as failed.
     */
    private fun attemptRoute(
        route: ProtectedApiRoute,
        request: ProtectedApiRequest,
        outcome: ProtectedApiOutcome?,
        settled: MutableSet<ProtectedApiRoute>,
    ): Attempt {
        return try {
        Attempt(route, transport.execute(route, request), true)
    } catch (error: Exception) {
        val notSent = error is ApiRequestNotSentException
        val cause = (if (notSent) error.cause else null) ?: error
        warn(
            "ProtectedApiClient ${request.method} ${route.label} failed: ${cause.javaClass.simpleName}" +
                if (notSent) " sent=0" else "",
        )
        if (settled.add(route)) outcome?.failed(route)
        Attempt(route, null, maySent = !notSent)
    } finally {
        settled.add(route)
    }
    }

    /**
     * Logger failures are swallowed so that logging cannot break a request.
     */
    private fun warn(line: String) {
        runCatching { VpnLogger.w(line) }
    }

    companion object {
        const val SEL_HOST = "storage-edge.example"

        const val VPNR_IP = "203.0.113.215"

        private const val STAGE_DEADLINE_MS = 15_000L
        private const val LARGE_UPLOAD_DEADLINE_MS = 60_000L
        /**
         * This is 64 × 1024 = 65,536 bytes.
         */
        private const val LARGE_UPLOAD_THRESHOLD_BYTES = 64 * 1024

        /**
         * There are three stages: two routes for SEL_HOST raced together, then two single-route
         * stages that share VPNR_IP but use different host names.
         */
        @JvmField
        val ROUTE_STAGES: List<List<ProtectedApiRoute>> = listOf(
            listOf(
                ProtectedApiRoute("SEL .252", "203.0.113.252", SEL_HOST),
                ProtectedApiRoute("SEL .253", "203.0.113.253", SEL_HOST),
            ),
            listOf(
                ProtectedApiRoute("SERVICE", VPNR_IP, "service.example"),
            ),
            listOf(
                ProtectedApiRoute("SUB", VPNR_IP, "sub.service.example"),
            ),
        )

        // Only the first (Selectel) stage of ROUTE_STAGES.
        @JvmField
        val SELECTEL_STAGES: List<List<ProtectedApiRoute>> = listOf(ROUTE_STAGES[0])
    }
}
