/*
 * Encodes who may route, stop or quarantine the VPN from an activity as pure boolean rules over
 * the trigger, plus log marker strings in key=value form.
 */
package com.soltanex

object ActivityOwnerPolicy {
    /**
     * Automatic triggers always route to the service; user triggers do only when the service owns
     * auto mode.
     */
    @JvmStatic
    fun routesToService(trigger: ActivityTrigger, autoModeOwnedByService: Boolean): Boolean =
        !trigger.userSurface || autoModeOwnedByService

    /**
     * Stopping while the desired state is on needs a user trigger; an AUTOMATIC trigger with
     * wantsOn true is refused.
     */
    @JvmStatic
    fun stopPermitted(trigger: ActivityTrigger, wantsOn: Boolean): Boolean =
        !wantsOn || trigger.userSurface

    @JvmStatic
    fun declaresAuthorizedRebuild(trigger: ActivityTrigger, wantsOn: Boolean): Boolean =
        trigger.userSurface && wantsOn

    @JvmStatic
    fun quarantinePermitted(blamePermit: Boolean, wantsOn: Boolean): Boolean =
        blamePermit || !wantsOn

    /**
     * For USER, wantsOn true and auto false this yields source=activity_user user=1 wants_on=1
     * auto=0.
     */
    @JvmStatic
    fun stopRequestMarker(
        trigger: ActivityTrigger,
        wantsOn: Boolean,
        autoModeOwnedByService: Boolean,
    ): String =
        "STOP_REQUEST action=activity_stop source=activity_${trigger.marker} " +
            "user=${if (trigger.userSurface) 1 else 0} wants_on=${if (wantsOn) 1 else 0} " +
            "auto=${if (autoModeOwnedByService) 1 else 0}"

    @JvmStatic
    fun stopRefusedMarker(trigger: ActivityTrigger): String =
        "VPN_STOP_REFUSED action=activity_stop source=activity_${trigger.marker} " +
            "reason=single_owner wants_on=1 effect=drop"

    @JvmStatic
    fun blameRefusedMarker(uid: String?, source: String): String =
        "SERVER_BLAME_REFUSED owner=activity uid=${uid ?: "none"} source=$source " +
            "proof=none effect=drop"

    @JvmStatic
    fun routedMarker(trigger: ActivityTrigger, source: String, userRetry: Boolean): String =
        "AUTO_ROUTED owner=activity trigger=${trigger.marker} source=$source " +
            "user_retry=${if (userRetry) 1 else 0}"
}
