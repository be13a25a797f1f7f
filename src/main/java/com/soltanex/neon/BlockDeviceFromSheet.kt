package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun blockDeviceFromSheet(ctx: Context, d: NeonNet.Device, rev: MutableState<Int>) {
    // The call runs on IO, keeping the blocking work off the caller's thread.
    withContext(Dispatchers.IO) { NeonNet.setDeviceBlocked(NeonNet.hwid(ctx), d.id, true) }
    // This runs only once the block call returns; an exception skips the refresh.
    rev.value += 1
}
