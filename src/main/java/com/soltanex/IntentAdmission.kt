/*
 * Holds the result of admitting an intent-sourced automatic request and renders it as one-line
 * key=value markers, writing "none" when no token is attached.
 */
package com.soltanex

data class IntentAdmission(
    val granted: Boolean,
    val episode: Long,
    val owner: CascadeOwner,
    val token: AutoEpisodeToken?,
    val reason: String
) {
    val marker: String
        get() {
            val tokenText = token?.text ?: "none"
            return "AUTO_REQUEST owner=${owner.token} " +
                "admission=${if (granted) "start" else "refused"} source=intent " +
                "episode=$episode token=$tokenText reason=$reason"
        }

    /**
     * Reports the owner token as both owner and holder, and always states effect=drop.
     */
    val refusalMarker: String
        get() {
            val tokenText = token?.text ?: "none"
            return "AUTO_OWNER_REFUSED owner=${owner.token} holder=${owner.token} " +
                "token=$tokenText source=intent reason=$reason effect=drop"
        }
}
