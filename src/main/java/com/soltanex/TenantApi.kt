/*
 * Builds ProtectedApiClient instances for the pinned tenant, or for a null tenant when none is
 * pinned, over either the physical network or the app's own tunnel. Each client combines a
 * transport, a list of static route stages and an optional planner that picks routes per request
 * from TenantRouting, ApiEdgeRouting or the tenant's config sources. The context-taking functions
 * only gather the tenant and transports and hand off to the internal *Over builders, which hold
 * all of the routing logic.
 */
package com.soltanex

import android.content.Context
import java.io.IOException

/** Builds API clients bound to the currently pinned tenant. */
object TenantApi {
  fun client(context: Context): ProtectedApiClient {
    val tenant = if (TenantManager.isPinned(context)) TenantManager.current(context) else null
    val physical = AndroidProtectedApiTransport(context)
    return clientOver(tenant, ApiEdgeRouting.live(context, tenant, physical), physical)
  }

  /**
   * Plans per request: no direct route means an empty plan; a front route gives two stages, front
   * then direct; otherwise the edge plans from the direct route with an empty label prefix.
   */
  internal fun clientOver(
    tenant: Tenant?,
    edge: ApiEdgeRouting?,
    transport: ProtectedApiTransport
  ): ProtectedApiClient = ProtectedApiClient(
    TenantTransport(tenant, transport),
    TenantRouting.stages(tenant),
    planner = ProtectedApiRoutePlanner { request, mode ->
      val direct = TenantRouting.directRoute(tenant, request.path) ?: return@ProtectedApiRoutePlanner ProtectedApiPlan(emptyList())
      val front = TenantRouting.frontRoute(tenant, request.path)
      when {
        front != null ->
          ProtectedApiPlan(listOf(listOf(front), listOf(direct)))
        edge != null -> edge.plan(direct, "", request, mode)
        // Without edge routing only the direct route is tried.
        else -> ProtectedApiPlan(listOf(listOf(direct)))
      }
    }
  )

  /** Client whose requests go through the app's own tunnel. */
  fun tunnelClient(context: Context): ProtectedApiClient {
    val tenant = if (TenantManager.isPinned(context)) TenantManager.current(context) else null
    return tunnelClientOver(tenant, OwnTunnelApiTransport(context))
  }

  internal fun tunnelClientOver(
    tenant: Tenant?,
    transport: ProtectedApiTransport
  ): ProtectedApiClient {
    // No static stages and no TenantTransport wrapper, so the single planned route is used as is;
    // a direct route labelled "api" becomes "tun-api".
    return ProtectedApiClient(
      transport,
      emptyList(),
      planner = ProtectedApiRoutePlanner { request, _ ->
      TenantRouting.directRoute(tenant, request.path)
        ?.let { ProtectedApiPlan(listOf(listOf(it.copy(label = "tun-${it.label}")))) }
        ?: ProtectedApiPlan(emptyList())
    })
  }

  /** Upload legs: the tunnel first while it is up, then the physical network. */
  fun uploadLegs(context: Context): List<ProtectedApiClient> {
    val tenant = if (TenantManager.isPinned(context)) TenantManager.current(context) else null
    // The tunnel state is read once, when the legs are built, not per request.
    val tunnelUp = MyVpnService.socksSessions.current().valid
    return uploadLegsOver(tenant, tunnelUp, OwnTunnelApiTransport(context), AndroidProtectedApiTransport(context))
  }

  internal fun uploadLegsOver(
    tenant: Tenant?,
    tunnelUp: Boolean,
    tunnel: ProtectedApiTransport,
    physical: ProtectedApiTransport
  ): List<ProtectedApiClient> = buildList {
    // The tunnel leg comes first only when the tunnel is up; the physical leg is always last and
    // has no edge routing.
    if (tunnelUp) add(tunnelClientOver(tenant, tunnel))
    add(clientOver(tenant, null, physical))
  }

  /** Config client over the physical network, with edge routing for the primary API source. */
  fun configClient(context: Context): ProtectedApiClient {
    val tenant = if (TenantManager.isPinned(context)) {
      TenantManager.current(context)
    } else {
      null
    }
    val physical = AndroidProtectedApiTransport(context)
    return configClientOver(
      tenant,
      "cfg-",
      ApiEdgeRouting.live(context, tenant, physical),
      physical
    )
  }

  fun configTunnelClient(context: Context): ProtectedApiClient {
    val tenant = if (TenantManager.isPinned(context)) TenantManager.current(context) else null
    return configClientOver(tenant, "tun-", transport = OwnTunnelApiTransport(context))
  }

  internal fun configClientOver(
    tenant: Tenant?,
    labelPrefix: String,
    edge: ApiEdgeRouting? = null,
    transport: ProtectedApiTransport
  ): ProtectedApiClient {
    // Keys are prefix plus source label, for example "cfg-" + "api" = "cfg-api"; with duplicate
    // labels the last source wins, leaving fewer stages.
    val sourceByLabel = ConfigSources.forTenant(tenant).associateBy { labelPrefix + it.label }
    // Each source becomes its own single-route stage, in source order, with its host in both host
    // fields.
    val stages =
      sourceByLabel.map {
        listOf(ProtectedApiRoute(it.key, it.value.host, it.value.host, true))
      }
    val selected =
      object : ProtectedApiTransport, ApiNetworkModeAware {
      override fun execute(route: ProtectedApiRoute, request: ProtectedApiRequest): ProtectedApiResponse {
        // Edge routes skip the source path prefix and go out with the request path unchanged.
        if (route.cdnEdge) {
          return transport.execute(
            route,
            request.copy(
              hwid = "",
              cdnEdgeEligible = true
            )
          )
        }
        // Non-edge routes must match a configured source label, else the request fails with
        // IOException.
        val source = sourceByLabel[route.label] ?: throw IOException("unknown config source")
        val response = transport.execute(
          route,
          request.copy(path = source.pathPrefix + request.path, hwid = "", cdnEdgeEligible = true)
        )
        // The "ys" source serves stored gzip payloads that must be unwrapped.
        return if (source.label == "ys") ConfigSources.unwrapStoredGzip(response) else response
      }

      // Without a mode-aware transport the mode defaults to NO_VPN.
      override fun networkMode(): ApiNetworkMode =
        (transport as? ApiNetworkModeAware)?.networkMode() ?: ApiNetworkMode.NO_VPN
    }
    // Edge planning needs the first stage to be exactly one route labelled prefix + "api";
    // otherwise the client runs the static stages without a planner.
    val primary = stages.firstOrNull()?.singleOrNull()?.takeIf {
      it.label == labelPrefix + "api"
    }
    // The edge plans from the primary route, and the stages after it are passed along with it.
    val planner = if (edge != null && primary != null) ProtectedApiRoutePlanner { request, mode ->
      edge.plan(primary, labelPrefix, request, mode, stages.drop(1))
    } else {
      null
    }
    // Each stage gets 7000 ms.
    return ProtectedApiClient(
      transport = selected,
      routeStages = stages,
      perStageDeadlineMs = 7_000,
      planner = planner
    )
  }

  /**
   * Edge and front routes pass through unchanged; any other planned route is replaced by the
   * tenant's direct route for the request path, and with no direct route the call fails with "no
   * project selected".
   */
  private class TenantTransport(
    private val tenant: Tenant?,
    private val transport: ProtectedApiTransport
  ) : ProtectedApiTransport, ApiNetworkModeAware {
    override fun execute(route: ProtectedApiRoute, request: ProtectedApiRequest): ProtectedApiResponse =
      transport.execute(
        if (route.cdnEdge || route.apiFront) {
          route
        } else {
          TenantRouting.directRoute(tenant, request.path) ?: throw IOException("no project selected")
        },
        request
      )

    /**
     * The network mode comes from the wrapped transport, or NO_VPN when it does not report one.
     */
    override fun networkMode(): ApiNetworkMode =
      (transport as? ApiNetworkModeAware)?.networkMode() ?: ApiNetworkMode.NO_VPN
  }
}
