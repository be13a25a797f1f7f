package com.soltanex

/**
 * Decides how a notification refresh is delivered: only through the live tunnel service.
 */
object NotificationRefreshPolicy {

    /** [serviceLive] is true iff the tunnel service is currently live; otherwise the
     *  refresh is skipped. */
    @JvmStatic
    fun route(serviceLive: Boolean): Route =
        if (serviceLive) Route.UPDATE_VIA_LIVE_SERVICE else Route.SKIP_SERVICE_NOT_LIVE

    /**
     * There is no fallback route; when the service is not live the refresh is dropped.
     */
    enum class Route { UPDATE_VIA_LIVE_SERVICE, SKIP_SERVICE_NOT_LIVE }
}
