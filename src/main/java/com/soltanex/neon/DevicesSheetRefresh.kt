/*
 * Refreshes one device on the IO dispatcher, then increments rev so anything reading it
 * recomposes.
 */
package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun devicesSheetRefresh(ctx: Context, d: NeonNet.Device, rev: MutableState<Int>) {
    withContext(Dispatchers.IO) { refreshDevice(ctx, d) }; rev.value++
}
