/*
 * Blocks a device under NeonNet.hwid(ctx) on the IO dispatcher, then bumps rev.
 */
package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun blockDeviceFromScreen(ctx: Context, d: NeonNet.Device, rev: MutableState<Int>) {
    withContext(Dispatchers.IO) { NeonNet.setDeviceBlocked(NeonNet.hwid(ctx), d.id, true) }
    // Runs after withContext returns, so the bump follows the block call.
    rev.value += 1
}
