package com.soltanex

import android.content.Context
import android.provider.Settings
import java.security.SecureRandom

/** The device id (hwid) sent to the tenant API. */
object DeviceIdentity {
    private const val PREFS = "device_identity"
    private const val KEY = "hwid"
    private val HEX16 = Regex("^[0-9a-f]{16}$")
    // The id some old devices report for every unit.
    private const val BROKEN_ANDROID_ID = "9774d56d682e549c"

    /** ANDROID_ID (16 hex digits); where it is missing or broken, a random one kept in prefs. */
    @JvmStatic
    fun hwid(ctx: Context): String {
        val app = ctx.applicationContext ?: ctx
        val id = runCatching {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)?.lowercase()
        }.getOrNull()
        if (id != null && HEX16.matches(id) && id != BROKEN_ANDROID_ID) return id
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        synchronized(this) {
            prefs.getString(KEY, null)?.let { return it }
            val fresh = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            prefs.edit().putString(KEY, fresh).commit()
            return fresh
        }
    }
}
