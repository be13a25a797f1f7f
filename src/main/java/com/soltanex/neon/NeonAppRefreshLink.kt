/*
 * Asks NeonNet to refresh the link for the context's hwid and returns its Boolean.
 */
package com.soltanex.neon

import android.content.Context

internal suspend fun refreshLinkForContext(ctx: Context): Boolean {
  return NeonNet.refreshLink(NeonNet.hwid(ctx))
}
