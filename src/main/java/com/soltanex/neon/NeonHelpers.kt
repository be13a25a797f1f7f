/*
 * Helpers for the Neon screens. They read a staged update and the log-send history from
 * PrefsManager, refresh the current device's link, and shorten, copy and share invite links. They
 * also draw an invite QR code and a numbered invite step. The QR box reuses tvQrBitmap, and
 * nothing here holds state of its own beyond the preferences it reads.
 */
package com.soltanex.neon

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import com.soltanex.PrefsManager
import com.soltanex.UpdatePolicy
import java.io.File
import online.vpnr.design.textHigh
import online.vpnr.design.textMute
import org.json.JSONArray

/** The staged update, if its version is newer than the installed one and its APK is still there. */
fun readPendingUpdate(ctx: Context): PendingUpdate? {
    // Preferences are initialised first, so the pending_update fields below are read from loaded
    // storage.
    PrefsManager.ensureInitialized(ctx)
    // The long version code is narrowed to Int to compare with the stored pending version.
    val installed = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0)).toInt()
    val apk = File(PrefsManager.pendingUpdateApkPath)
    // Both checks must pass. A newer version whose APK file is gone, or a present APK that is not
    // newer, gives null.
    if (!UpdatePolicy.isUpdateAvailable(installed, PrefsManager.pendingUpdateVersion) || !apk.isFile) return null
    return PendingUpdate(PrefsManager.pendingUpdateVersion, PrefsManager.pendingUpdateChangelog, apk.path, PrefsManager.pendingUpdateForced)
}

/** The current device's own record comes from /api/apk/link; the others are re-read with the list. */
fun refreshDevice(ctx: Context, d: NeonNet.Device) {
    // For any device other than the current one this does nothing.
    if (d.isCurrent) NeonNet.refreshLink(NeonNet.hwid(ctx))
}

/** Keeps both ends of a long link: "https://invite.exa…/r/ABC123". */
fun midEllipsize(s: String, max: Int = 34): String =
    if (s.length <= max) s else s.take(max - 13) + "…" + s.takeLast(12)

fun copyLink(ctx: Context, url: String) {
    // The clip is plain text labelled "link", and a short toast confirms the copy.
    ctx.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("link", url))
    Toast.makeText(ctx, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
}

fun shareLink(ctx: Context, url: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    // NEW_TASK lets the chooser start even when ctx is not an activity.
    ctx.startActivity(Intent.createChooser(send, "Поделиться").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
fun QrCodeBox(url: String) {
    // The bitmap is encoded again only when url changes. If encoding fails, the composable returns
    // and draws nothing.
    val qr = remember(url) { tvQrBitmap(url)?.asImageBitmap() } ?: return
    Image(qr, contentDescription = "QR-код приглашения", modifier = Modifier.padding(14.dp).size(220.dp))
}

@Composable
fun InviteStep(n: Int, emoji: String, color: Color, title: String, body: String) {
    Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The emoji sits in a 36 dp circle filled with the step color at 18% alpha.
        Box(Modifier.size(36.dp).background(color.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
            Text(emoji)
        }
        Column {
            // The step number prefixes the title, so n = 2 and "Scan" give "2. Scan".
            Text("$n. $title", color = textHigh, style = MaterialTheme.typography.titleSmall)
            Text(body, color = textMute, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The log-send history MainActivity keeps in prefs: a JSON array of {ok, time, via}, newest first. */
fun logHistory(): List<LogHistItem> = runCatching {
    // A malformed or non-array string makes runCatching return an empty list. Missing fields fall
    // back to false and empty strings through optBoolean and optString.
    val arr = JSONArray(PrefsManager.logSendHistory)
    (0 until arr.length()).map { arr.getJSONObject(it).run { LogHistItem(optBoolean("ok"), optString("time"), optString("via")) } }
}.getOrDefault(emptyList())

// The bind poll's check window: open while a link refresh runs, closed while the poll waits.
fun NeonBindStatus.startWindow() = markChecking()

fun NeonBindStatus.clearWindow() = markWaiting()
