/*
 * Hands the context to InboxStore.poll and suspends until it returns.
 */
package com.soltanex.neon

import android.content.Context

suspend fun pollInbox(ctx: Context) {
    InboxStore.poll(ctx)
}
