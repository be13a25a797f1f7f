package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Bumping rev makes the sheet reload the device list.
internal suspend fun renameDeviceFromSheet(ctx: Context, dev: NeonNet.Device, newName: String, rev: MutableState<Int>) {
    // The rename runs on IO so the caller's thread is not held by it.
    withContext(Dispatchers.IO) { NeonNet.renameDevice(NeonNet.hwid(ctx), dev.id, newName) }
    // This runs after withContext returns, back on the caller's context; a thrown exception skips
    // it.
    rev.value += 1
}
