package com.soltanex

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

/** Product region gate: Russia only. The pure decision is kept apart from the Android reads. */
object ApiEdgeRegion {
    /** The network country wins when present; the SIM country counts only on cellular.
     *  With no usable reading the gate is open. */
    @JvmStatic
    fun allowed(networkCountryIso: String?, simCountryIso: String?, onCellular: Boolean): Boolean {
        // A blank or whitespace-only network country counts as no reading, so an empty reading
        // never blocks on its own.
        val network = networkCountryIso?.trim()?.takeIf { it.isNotEmpty() }
        val sim = simCountryIso?.trim()?.takeIf { onCellular && it.isNotEmpty() }
        // With network "" and SIM "RU" on cellular the result is true; with network "de" and SIM
        // "ru" it is false, because the network country wins.
        return (network ?: sim)?.equals("ru", ignoreCase = true) ?: true
    }

    /** Reading the telephony is best-effort: no telephony service means the gate is open,
     *  and a failing read counts as no reading. */
    @JvmStatic
    fun inRussia(context: Context): Boolean {
        val tm = runCatching {
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        }.getOrNull() ?: return true
        val network = runCatching { tm.networkCountryIso }.getOrNull()
        val sim = runCatching { tm.simCountryIso }.getOrNull()
        return allowed(network, sim, onCellular(context))
    }

    /**
     * Any failure reading connectivity counts as not cellular, so the SIM country is then ignored.
     */
    private fun onCellular(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    }.getOrDefault(false)
}
