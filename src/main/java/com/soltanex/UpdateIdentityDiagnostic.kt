/*
 * Decides whether the update-version endpoint answers differently depending on which identity kind
 * is sent, using two ordered pairs of requests over one route. routeVerdict merges the four legs
 * and requires positive statuses and a shared network path before it compares the status seen for
 * each identity kind. overall then folds the per-route verdicts into one result. pairMarker and
 * routeMarker render the results as log lines that carry only kinds, statuses and sanitized route
 * labels, never the identities themselves.
 */
package com.soltanex

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Android-side UUID/HWID update-version check.
 *
 * The identities are deliberately not logged; this code only shows whether a pair demonstrates
 * route independence.
 */
object UpdateIdentityDiagnostic {
    private const val VPNR_EDGE_DIAGNOSTIC_ENABLED = false
    private val running = AtomicBoolean(false)

    /**
     * Each marker is the lowercase token written after verdict= in routeMarker.
     */
    enum class Verdict(val marker: String) {
        IDENTITY_INDEPENDENT("identity_independent"),
        IDENTITY_DEPENDENT("identity_dependent"),
        INCONCLUSIVE("inconclusive")
    }

    /**
     * One request outcome; routeVerdict treats a status of zero or below as a failed request, and
     * path stays null when none was supplied.
     */
    data class Leg @JvmOverloads constructor(
        val idKind: ApiResponseDiag.IdKind,
        val status: Int,
        val path: ApiPathIdentity? = null
    )

    /**
     * order is the label written after order= in pairMarker, and legs always lists first before
     * second.
     */
    data class OrderedPair(
        val order: String,
        val first: Leg,
        val second: Leg
    ) {
        val legs: List<Leg> get() = listOf(first, second)
    }

    @JvmStatic
    fun routeVerdict(uuidFirst: OrderedPair, hwidFirst: OrderedPair): Verdict {
        // Four legs, in the order uuidFirst.first, uuidFirst.second, hwidFirst.first,
        // hwidFirst.second; the path of the first one is the reference that all the others must
        // match.
        val allLegs = uuidFirst.legs + hwidFirst.legs
        // A non-positive status on any leg, such as a transport failure, makes the whole
        // comparison inconclusive.
        if (allLegs.any { it.status <= 0 }) return Verdict.INCONCLUSIVE
        val basePath = allLegs.first().path
        if (allLegs.any { !ApiPathCapture.samePath(basePath, it.path) }) {
            return Verdict.INCONCLUSIVE
        }
        // Insertion-ordered map from identity kind to the distinct statuses seen for it; each kind
        // must answer with one consistent status across both orders.
        val statusesByKind = linkedMapOf<ApiResponseDiag.IdKind, MutableSet<Int>>()
        allLegs.forEach { leg ->
            statusesByKind.getOrPut(leg.idKind) { linkedSetOf() }.add(leg.status)
        }
        // Inconclusive when the legs hold a number of kinds other than two, or when a kind got
        // different statuses in the two orders; for example, HWID answering 403 and then 200 stops
        // here.
        if (statusesByKind.size != 2 || statusesByKind.values.any { it.size != 1 }) {
            return Verdict.INCONCLUSIVE
        }
        val statuses = statusesByKind.values.map { it.first() }
        // For example, 200 for both kinds gives IDENTITY_INDEPENDENT, while 200 for UUID and 404
        // for HWID gives IDENTITY_DEPENDENT.
        return if (statuses[0] == statuses[1]) {
            Verdict.IDENTITY_INDEPENDENT
        } else {
            Verdict.IDENTITY_DEPENDENT
        }
    }

    @JvmStatic
    fun overall(routeVerdicts: List<Verdict>): Verdict {
        return when {
            routeVerdicts.isEmpty() -> Verdict.INCONCLUSIVE
            routeVerdicts.toSet().size == 1 -> routeVerdicts.first()
            else -> Verdict.INCONCLUSIVE
        }
    }

    @JvmStatic
    fun pairMarker(route: String, pair: OrderedPair): String =
        "UPDATE_IDENTITY_AB route=${ApiResponseDiag.sanitize(route)} order=${pair.order} " +
            "first=${pair.first.idKind.marker} first_status=${pair.first.status} " +
            "second=${pair.second.idKind.marker} second_status=${pair.second.status} " +
            "path=${if (ApiPathCapture.samePath(pair.first.path, pair.second.path)) "same" else "changed"}"

    @JvmStatic
    fun routeMarker(route: String, verdict: Verdict): String =
        "UPDATE_IDENTITY_AB route=${ApiResponseDiag.sanitize(route)} order=both verdict=${verdict.marker}"

    @JvmStatic
    fun run(context: Context): Verdict {
        VpnLogger.w("UPDATE_IDENTITY_AB action=skip reason=vpnr_edge_disabled")
        return Verdict.INCONCLUSIVE
    }

    private fun pair(
        transport: AndroidProtectedApiTransport,
        route: ProtectedApiRoute,
        firstKind: ApiResponseDiag.IdKind,
        firstId: String,
        secondKind: ApiResponseDiag.IdKind,
        secondId: String,
        order: String
    ): OrderedPair {
        val secrets = listOf(firstId, secondId)
        val pair = OrderedPair(
            order = order,
            first = leg(transport, route, firstKind, firstId, "ab_${order}_1", secrets),
            second = leg(transport, route, secondKind, secondId, "ab_${order}_2", secrets)
        )
        VpnLogger.w(pairMarker(route.label, pair))
        return pair
    }

    private fun leg(
        transport: AndroidProtectedApiTransport,
        route: ProtectedApiRoute,
        kind: ApiResponseDiag.IdKind,
        identity: String,
        trace: String,
        secrets: Collection<String>
    ): Leg {
        ApiPathCapture.arm()
        return try {
            val response = transport.execute(
                route,
                ProtectedApiRequest(
                    method = "GET",
                    path = "/api/apk/version",
                    hwid = identity
                )
            )
            VpnLogger.i(
                ApiResponseDiag.line(
                    route.label,
                    "/api/apk/version",
                    kind,
                    response.code,
                    ApiResponseDiag.redactValues(response.headers, secrets),
                    ApiResponseDiag.bodyClass(response.body),
                    ApiResponseDiag.bodyDigest(response.body),
                    trace
                )
            )
            Leg(kind, response.code, ApiPathCapture.taken())
        } catch (error: Exception) {
            VpnLogger.i(
                ApiResponseDiag.transportLine(
                    route.label,
                    "/api/apk/version",
                    kind,
                    error.javaClass.simpleName,
                    trace
                )
            )
            Leg(kind, 0, ApiPathCapture.taken())
        }
    }
}
