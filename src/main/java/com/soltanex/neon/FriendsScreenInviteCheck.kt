/*
 * Checks the invite once; a non-pending invite with a non-empty page URL that differs from the
 * shown one is displayed and saved to preferences.
 */
package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.MutableState
import com.soltanex.PrefsManager

fun friendsScreenInviteCheck(ctx: Context, pageUrl: MutableState<String?>) { NeonNet.invite(NeonNet.hwid(ctx))?.let { if (it.status != "pending" && it.pageUrl.isNotEmpty() && it.pageUrl != pageUrl.value) { pageUrl.value = it.pageUrl; PrefsManager.invitePageUrl = it.pageUrl } } }
