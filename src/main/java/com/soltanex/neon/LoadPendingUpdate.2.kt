package com.soltanex.neon

import android.content.Context

/**
 * Passes readPendingUpdate's result through unchanged, null included.
 */
private suspend fun loadPendingUpdate(ctx: Context): PendingUpdate? = readPendingUpdate(ctx)
