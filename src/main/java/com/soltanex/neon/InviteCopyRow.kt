/*
 * Shows an invite link in one row: a single-line, mid-ellipsized form of the URL and a glyph that
 * copies the full URL when tapped.
 */
package com.soltanex.neon

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.vpnr.design.monoSpeed
import online.vpnr.design.textHigh

@Composable internal fun inviteCopyRow(pageUrl: String, ctx: Context) { Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
    // weight(1f) gives the text only the width left after the glyph is measured, so a long link
    // never pushes the copy glyph out.
    Text(midEllipsize(pageUrl), color = textHigh, style = monoSpeed, maxLines = 1, modifier = Modifier.weight(1f))
    Text("⧉", color = textHigh, modifier = Modifier.clickable { copyLink(ctx, pageUrl) }.padding(start = 8.dp))
} }
