/*
 * Requests NeonNet's app config for the context's hwid and returns the nullable result unchanged.
 */
package com.soltanex.neon

import android.content.Context

internal suspend fun loadAppConfig(ctx: Context): NeonNet.AppConfig? {
  return NeonNet.appConfig(NeonNet.hwid(ctx))
}
