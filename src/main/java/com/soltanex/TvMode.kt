/*
 * Reports whether the app runs on a television-style device by checking the system UI mode and the
 * package features on each call.
 */
package com.soltanex

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object TvMode {
    fun isTv(ctx: Context): Boolean {
        val uiMode = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Either signal alone is enough, and a missing UiModeManager falls through to the leanback
        // feature check.
        return (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }
}
