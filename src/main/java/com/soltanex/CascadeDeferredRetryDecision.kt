/*
 * Outcomes of revalidating a deferred retry ticket, each paired with a short markerReason string.
 */
package com.soltanex

enum class CascadeDeferredRetryDecision(val markerReason: String) {
    RETRY("ready"),
    SKIP_STALE("stale"),
    SKIP_USER_OFF("user_off"),
    SKIP_SERVICE_REPLACED("service_replaced"),
    SKIP_PHYSICAL_CHANGED("physical_changed"),
    SKIP_MODE_CHANGED("mode_changed"),
}
