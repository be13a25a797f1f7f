/*
 * Replaces the stats state with the latest referral stats, which may be null.
 */
package com.soltanex.neon

import android.content.Context
import androidx.compose.runtime.MutableState

fun friendsScreenStats(ctx: Context, stats: MutableState<NeonNet.ReferralStats?>) { stats.value = NeonNet.referralStats(NeonNet.hwid(ctx)) }
