package com.soltanex.neon

import android.content.Context

/** Reads the pending update for [ctx]; readPendingUpdate's result passes through unchanged, null included. */
suspend fun loadPendingUpdate(ctx: Context): PendingUpdate? = readPendingUpdate(ctx)
