/*
 * Updates VPN button visibility; an Exception is logged by class name instead of propagating.
 */
package com.soltanex

private fun MainActivity.renderVpnButton(found: Boolean) {
        try { updateVpnButtonVisibility(found) } catch (e: Exception) {
            VpnLogger.w("fetchVpnServers: render skipped (${e.javaClass.simpleName})")
        }
}
