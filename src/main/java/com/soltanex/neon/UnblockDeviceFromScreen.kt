/*
 * Unblocks a device on the IO dispatcher via setDeviceUnblocked, then bumps rev.
 */
package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unblockDeviceFromScreen(ctx: Context, d: NeonNet.Device, rev: MutableState<Int>) {
    withContext(Dispatchers.IO) { setDeviceUnblocked(ctx, d) }
    // Runs after the IO call returns, back on the caller's context.
    rev.value += 1
}
