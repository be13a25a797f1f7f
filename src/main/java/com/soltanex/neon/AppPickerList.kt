/*
 * Builds the picker's app list on the IO dispatcher, so that package manager queries run off the
 * calling coroutine's thread.
 */
package com.soltanex.neon

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

// Launchable apps other than this one, sorted by label; label and icon fall back when they can't be loaded.
internal suspend fun loadPickApps(ctx: Context): List<PickApp> = withContext(Dispatchers.IO) {
    val pm = ctx.packageManager
    // Flag 0 requests no extra data, and the filter keeps only packages that have a launch intent
    // and are not the calling package.
    pm.getInstalledApplications(0)
        .filter { pm.getLaunchIntentForPackage(it.packageName) != null && it.packageName != ctx.packageName }
        .map { app ->
            val icon: ImageBitmap? = runCatching { app.loadIcon(pm).toBitmap(72, 72).asImageBitmap() }.getOrNull()
            PickApp(
                pkg = app.packageName,
                label = runCatching { pm.getApplicationLabel(app).toString() }.getOrDefault(app.packageName),
                icon = icon,
            )
        }
        .sortedBy { it.label.lowercase(Locale.ROOT) }
}
