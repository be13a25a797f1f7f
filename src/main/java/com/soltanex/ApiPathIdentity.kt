/*
 * Bundles mode, route, hosts and network handle so samePath can compare paths by equality.
 */
package com.soltanex

data class ApiPathIdentity(
    val mode: ApiNetworkMode,
    val routeMode: ApiRouteMode,
    val routeLabel: String,
    val tlsHost: String,
    val dialHost: String,
    val wirePath: String,
    val networkHandle: Long,
)
