/*
 * Chooses a fallback route: IGNORED when the user does not want it on, otherwise HEADLESS.
 */
package com.soltanex

object NetChangeFallbackRoutePolicy {

    enum class Route {
        IGNORED,
        ACTIVITY_BROADCAST,
        HEADLESS
    }

    @JvmStatic
    fun route(userWantsOn: Boolean, activityAlive: Boolean, autoSelectServer: Boolean): Route =
        if (!userWantsOn) Route.IGNORED else Route.HEADLESS
}
