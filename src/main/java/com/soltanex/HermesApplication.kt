/*
 * Recovers any pending tenant switch and initialises preferences as soon as the base context is
 * attached, then routes SubmarineDualDiagnostics lines to VpnLogger. The restart process skips
 * both steps, and a failed recovery throws and aborts startup.
 */
package com.soltanex

import android.app.Application
import android.content.Context

open class HermesApplication : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        if (TenantRestartActivity.isRestartProcess()) return
        check(TenantManager.recoverPendingSwitch(base)) { "Cannot commit project selection" }
        TenantManager.current(base)
        PrefsManager.init(base)
    }

    override fun onCreate() {
        super.onCreate()
        if (TenantRestartActivity.isRestartProcess()) return
        SubmarineDualDiagnostics.sink = { line ->
            VpnLogger.i(line)
        }
    }
}
