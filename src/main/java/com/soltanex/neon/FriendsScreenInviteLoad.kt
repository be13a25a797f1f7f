/*
 * Runs the one-off invite check on the IO dispatcher, suspending the caller until it finishes.
 */
package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun friendsScreenInviteLoad(ctx: Context, pageUrl: MutableState<String?>) { withContext(Dispatchers.IO) {
    friendsScreenInviteCheck(ctx, pageUrl)
} }
