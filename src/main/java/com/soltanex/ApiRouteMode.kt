package com.soltanex

/**
 * How an API call's socket leaves the device: bound to the physical network or over the default
 * route. [marker] is the token logged for the mode.
 */
enum class ApiRouteMode(
    val marker: String,
) {
    /**
     * Only the marker is logged, so editing it changes log output; renaming the constant does not.
     */
    PHYSICAL_BIND("physical_bind"),
    DEFAULT_ROUTE("default_route"),
}
