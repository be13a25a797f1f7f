package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.MutableState
import com.soltanex.PrefsManager

// Polls up to 45 times, 2 s apart, until the invite page is ready.
fun friendsScreenGenInvite(ctx: Context, pageUrl: MutableState<String?>, generating: MutableState<Boolean>) { repeat(45) {
    // An unchanged URL is still accepted here; the first ready invite ends polling.
    NeonNet.invite(NeonNet.hwid(ctx))?.let { if (it.status != "pending" && it.pageUrl.isNotEmpty()) { pageUrl.value = it.pageUrl; PrefsManager.invitePageUrl = it.pageUrl; generating.value = false; return } }
    // Interruption stops polling early; generating is cleared on every exit.
    try { Thread.sleep(2000) } catch (e: Exception) { generating.value = false; return }
}; generating.value = false }
