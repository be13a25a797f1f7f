/*
 * Scans every network known to ConnectivityManager for VPN transports, notes whether a VPN's owner
 * uid matches this app's uid and whether the scan saw every network, then passes that evidence and
 * the own-TUN flag to ApiNetworkModePolicy.classify. Any throwable in this path yields
 * FOREIGN_VPN.
 */
package com.soltanex

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import kotlin.jvm.JvmStatic

/**
 * Определяет категорию сети по сетям из `ConnectivityManager`;
 * саму классификацию делает [ApiNetworkModePolicy.classify].
 */
object ApiNetworkModeDetector {

    /** OwnerUid был добавлен в `NetworkCapabilities` в API 30. */
    const val OWNER_UID_API = 30

    @JvmStatic
    fun detect(context: Context): ApiNetworkMode = try {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val myUid = Process.myUid()

        var vpnPresent = false
        // Stays null while no VPN owner uid could be read, becomes false for a VPN owned by
        // another uid, and true for our own.
        var ownsVpn: Boolean? = null
        var complete = true
        try {
            val nets = cm.allNetworks
            for (n in nets) {
                val caps = cm.getNetworkCapabilities(n)
                // A network without capabilities is skipped and only marks the scan incomplete.
                if (caps == null) { complete = false; continue }
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                vpnPresent = true
                val owner = ownerUid(caps)
                if (owner != null) {
                    // Breaking here makes our own VPN win even if a foreign VPN was seen earlier.
                    if (owner == myUid) { ownsVpn = true; break }
                    ownsVpn = false
                }
            }
        } catch (e: Throwable) {
            // VPN flags found before the failure are kept; only completeness is lost.
            complete = false
        }

        // Поднят ли собственный TUN — отдельный признак для политики.
        val ownTun = MyVpnService.ownTunEstablished()
        ApiNetworkModePolicy.classify(
            ApiNetworkModePolicy.VpnEvidence(
                vpnNetworkPresent = vpnPresent,
                ownsVpnNetwork = ownsVpn,
                ownTunEstablished = ownTun,
                scanComplete = complete,
            )
        )
    } catch (e: Throwable) {
        // Консервативный fallback при любой ошибке.
        ApiNetworkMode.FOREIGN_VPN
    }

    private fun ownerUid(caps: NetworkCapabilities): Int? {
        // Below API 30 the owner is reported as unknown, and ownerUid is never read.
        if (Build.VERSION.SDK_INT < OWNER_UID_API) return null
        return try {
            caps.ownerUid
        } catch (e: Throwable) {
            null
        }
    }
}
