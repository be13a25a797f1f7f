package com.soltanex.neon

import android.content.Context

// Blocking network call; run it on the IO dispatcher.
internal fun setDeviceUnblocked(ctx: Context, d: NeonNet.Device): Boolean =
    NeonNet.setDeviceBlocked(NeonNet.hwid(ctx), d.id, false)
