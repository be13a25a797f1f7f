/*
 * Asks NeonNet to refresh the link for this device's hwid and returns its result.
 */
package com.soltanex.neon

import android.content.Context

suspend fun refreshLinkAsync(ctx: Context): Boolean =
    NeonNet.refreshLink(NeonNet.hwid(ctx))
