/*
 * Fetches this hwid's device list; a null from NeonNet.myDevices passes through.
 */
package com.soltanex.neon

import android.content.Context

internal fun loadDevices(ctx: Context): List<NeonNet.Device>? =
    NeonNet.myDevices(NeonNet.hwid(ctx))
