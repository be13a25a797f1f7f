package com.soltanex.neon

import android.content.Context

/** Reads the pending update for [ctx]. */
suspend fun loadPendingUpdate(ctx: Context): PendingUpdate? = readPendingUpdate(ctx)
