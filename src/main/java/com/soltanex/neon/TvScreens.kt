/*
 * Draws the TV screens in Compose: pairing by QR code or on-screen code entry, the connect screen,
 * and the in-app update prompt. TvLoginScreen encodes the bot link with tvQrBitmap and, for
 * tenants that support link codes, adds TvCodeEntry. TvCodeEntry hands control to onLinked only
 * after linkCode returns Linked and PrefsManager also reports the device as linked.
 * TvUpdateSurface reloads its pending update from disk whenever a pending_update_* preference
 * changes or resumeRev moves. Every clickable element goes through TvButton, and each screen
 * requests focus on one button so the remote has a starting point.
 */
package com.soltanex.neon

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.soltanex.LinkCodePolicy
import com.soltanex.LinkCodeResult
import com.soltanex.MainActivity
import com.soltanex.PrefsManager
import com.soltanex.Tenant
import com.soltanex.TvLogin
import com.soltanex.UpdateSurfacePolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.vpnr.design.cyan
import online.vpnr.design.orange
import online.vpnr.design.outline2
import online.vpnr.design.outlineCol
import online.vpnr.design.success
import online.vpnr.design.surface1
import online.vpnr.design.surface2
import online.vpnr.design.surface3
import online.vpnr.design.textHigh
import online.vpnr.design.textHint
import online.vpnr.design.textMute
import online.vpnr.design.violet600

/**
 * TV pair screen: left = QR code that opens the tenant's Telegram bot; right = on-screen
 * code entry when the tenant supports link codes. After a successful link, [onLinked]
 * advances to the connect screen.
 */
@Composable
internal fun TvLoginScreen(
    tenant: Tenant,
    hwid: String,
    pollExpired: Boolean,
    onCheckAgain: () -> Unit,
    onLinked: () -> Unit,
    onSwitchProject: () -> Unit,
) {
    // The 600-pixel QR is encoded once for each tenant.id and hwid pair rather than on every
    // recomposition. It is null if encoding fails.
    val qr = remember(tenant.id, hwid) {
        tvQrBitmap(TvLogin.botUrl(tenant.telegramBot, hwid))
    }

    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 27.dp),
        horizontalArrangement = Arrangement.spacedBy(40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── QR side ──
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                tenant.displayName,
                color = textHigh,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(14.dp))
            // When the QR is null the image is skipped. The spacers on either side still leave a
            // 28dp gap between the name and the instructions.
            qr?.let {
                Image(
                    bitmap = it.asImageBitmap(), contentDescription = "QR-код для входа",
                    modifier = Modifier
                        .size(250.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .padding(10.dp),
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "Наведите камеру телефона на QR-код — откроется Telegram-бот @${tenant.telegramBot}.\n" +
                "Нажмите в нём «Старт», и телевизор войдёт сам.",
                color = textMute, fontSize = 18.sp, textAlign = TextAlign.Center,
                lineHeight = 25.sp,
            )
            // The retry button appears only after the caller reports that polling has expired.
            // What "check again" restarts is up to onCheckAgain.
            if (pollExpired) {
                Spacer(Modifier.height(10.dp))
                TvButton("Проверить снова", onCheckAgain, height = 48.dp, fontSize = 18.sp)
            }
            Spacer(Modifier.height(10.dp))
            TvButton("Сменить проект", onSwitchProject, height = 42.dp, fontSize = 16.sp)
        }

        // ── Code-entry side ──
        if (tenant.supportsLinkCode) {
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // TvCodeEntry emits its texts, cells and keys straight into this Column, so they
                // stack vertically and are centred.
                TvCodeEntry(tenant, hwid, onLinked)
            }
        }
    }
}

/**
 * TV in-app update surface: shows the update dialog when the policy asks for it,
 * otherwise a focusable pill that opens it.
 */
@Composable
internal fun TvUpdateSurface(resumeRev: Int, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    /** Bumped whenever a pending-update preference changes. */
    var sourceRevision by remember { mutableIntStateOf(0) }
    // The value stays null until the first IO load finishes. While it is null the composable
    // returns early and draws nothing.
    val pending = remember { mutableStateOf<PendingUpdate?>(null) }
    // Both flags are keyed on the pending version. When a newer version arrives they reset to
    // false, so a snooze or open dialog from the previous version does not carry over.
    val dialogOpen = remember(pending.value?.version) { mutableStateOf(false) }
    val snoozedThisSession = remember(pending.value?.version) { mutableStateOf(false) }

    // The update check runs once each time this composable enters composition. Its result reaches
    // the screen only through the preference listener below.
    LaunchedEffect(Unit) { NeonActivity.maybeCheckUpdate(ctx) }
    // Re-read the pending update whenever a pending_update_* preference changes.
    DisposableEffect(ctx) {
        // The listener watches the same preferences file that PrefsManager stores into, so writes
        // made anywhere through PrefsManager are seen here.
        val prefs = ctx.getSharedPreferences(PrefsManager.storageName(ctx), Context.MODE_PRIVATE)
        // Keys outside the pending_update_ prefix are ignored. A null key fails the safe call and
        // does not bump the counter.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith("pending_update_") == true) sourceRevision++
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The listener is removed when the effect leaves or ctx changes. Without this, a stale
        // listener would keep bumping a counter that is no longer shown.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Changing either counter restarts this effect. The disk read runs off the main thread, and
    // each reload clears the in-session snooze, so a resume can bring the dialog back if the
    // policy still asks for it.
    LaunchedEffect(sourceRevision, resumeRev) {
        pending.value = withContext(Dispatchers.IO) { loadPendingUpdate(ctx) }
        snoozedThisSession.value = false
    }

    val update = pending.value ?: return
    // The policy is recomputed on every recomposition from the stored snooze version, the snooze
    // deadline and the current time. A snooze can therefore expire without any state changing
    // here.
    val surface = UpdateSurfacePolicy.surface(
        update.version,
        update.forced,
        PrefsManager.pendingUpdateSnoozedVersion,
        PrefsManager.pendingUpdateSnoozedUntil,
        System.currentTimeMillis(),
    )
    // A forced update cannot be snoozed, so dismissing the dialog by back or by tapping outside
    // does nothing and the dialog stays. Otherwise the snooze is recorded for this version, and
    // the dialog closes into the pill.
    val snooze = remember(update, snoozedThisSession, dialogOpen) { {
        if (!update.forced) {
            PrefsManager.pendingUpdateSnoozedVersion = update.version
            PrefsManager.pendingUpdateSnoozedUntil = UpdateSurfacePolicy.snoozeUntil(System.currentTimeMillis())
            snoozedThisSession.value = true
            dialogOpen.value = false
        }
        // The explicit Unit makes the lambda's type () -> Unit, because the if-statement above is
        // not an expression of that type.
        Unit
    } }
    // Worked example: the policy says DIALOG, there is no snooze and the dialog is closed, so
    // showPill is false and the dialog is drawn. After "Позже", snoozedThisSession is true, so the
    // pill shows instead, unless the policy now says NONE.
    val showPill = !dialogOpen.value && (snoozedThisSession.value || surface != UpdateSurfacePolicy.Surface.DIALOG)
    if (showPill) {
        // NONE hides even the pill. Any other surface lets the user reopen the dialog by hand.
        if (surface != UpdateSurfacePolicy.Surface.NONE) {
            TvButton("Обновить приложение", {
                dialogOpen.value = true
                Unit
            }, modifier, height = 42.dp, fontSize = 16.sp)
        }
        // Returning here keeps the dialog out of composition whenever the pill branch was chosen.
        return
    }

    Dialog(onDismissRequest = snooze) {
        val installFocus = remember { FocusRequester() }
        // runCatching swallows a focus request made before the node is attached. When it succeeds,
        // the remote lands on "Установить".
        LaunchedEffect(Unit) { runCatching { installFocus.requestFocus() } }
        // The install is handed off to MainActivity through a custom action and the APK path
        // extra. The dialog is not closed by this lambda.
        val install: () -> Unit = remember(ctx, update) { {
            val intent = Intent(ctx, MainActivity::class.java).apply {
                action = "com.soltanex.INSTALL_UPDATE"
                putExtra("update_apk_path", update.apkPath)
            }
            ctx.startActivity(intent)
        } }
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(surface1)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Обновление готово", color = textHigh, fontSize = 26.sp)
            // A blank changelog falls back to a generic line, and long text is cut at five lines
            // so the buttons stay on screen.
            Text(
                update.changelog.ifBlank { "Доступна новая версия приложения." },
                color = textMute,
                fontSize = 18.sp,
                maxLines = 5,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                TvButton("Установить", install, Modifier.focusRequester(installFocus), primary = true)
                // A forced update shows only the install button, so there is no way to close the
                // dialog from inside it.
                if (!update.forced) TvButton("Позже", snooze)
            }
        }
    }
}

/** On-screen code entry and submit. */
@Composable
private fun TvCodeEntry(tenant: Tenant, hwid: String, onLinked: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val firstKey = remember { FocusRequester() }
    // This focuses the first key of the grid, so the remote starts on the keyboard rather than on
    // the submit button.
    LaunchedEffect(Unit) { runCatching { firstKey.requestFocus() } }

    Text("Или введите код", color = textHigh, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(4.dp))
    Text("Бот @${tenant.telegramBot} → «Подключить ещё устройство»",
        color = textMute, fontSize = 16.sp, textAlign = TextAlign.Center)
    Spacer(Modifier.height(10.dp))

    // Six code cells, filled as characters are entered.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        repeat(LinkCodePolicy.LENGTH) { i ->
            val ch = code.getOrNull(i)?.toString() ?: ""
            Box(
                Modifier
                    .size(44.dp, 52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(surface2)
                    .border(1.dp, outline2, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(ch, color = textHigh, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace)
            }
        }
    }
    Spacer(Modifier.height(10.dp))

    // Key grid in rows of 8; the last row also carries backspace.
    val rows = remember { "ABCDEFGHJKMNPQRSTUVWXYZ23456789".toList().chunked(8) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        rows.forEachIndexed { rowIndex, rowKeys ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                rowKeys.forEachIndexed { i, ch ->
                    val addChar: () -> Unit = remember(ch) { {
                        error = null
                        code = TvLogin.appendCodeChar(code, ch)
                        Unit
                    } }
                    TvButton(
                        text = ch.toString(),
                        onClick = addChar,
                        modifier = if (rowIndex == 0 && i == 0) Modifier.focusRequester(firstKey) else Modifier,
                        minWidth = 40.dp,
                        height = 44.dp,
                        fontSize = 20.sp,
                        horizontalPadding = 0.dp,
                    )
                }
                // Backspace goes only at the end of the last row, which is the shortest row.
                if (rowIndex == rows.lastIndex) {
                    TvButton("⌫", {
                        error = null
                        code = TvLogin.backspace(code)
                        Unit
                    }, minWidth = 40.dp, height = 44.dp, fontSize = 20.sp, horizontalPadding = 0.dp)
                }
            }
        }
    }
    Spacer(Modifier.height(10.dp))

    fun submit() {
        // This guard ignores repeated presses while a request is in flight, and presses made
        // before the code is complete.
        if (busy || !LinkCodePolicy.isComplete(code)) return
        busy = true
        error = null
        val app = ctx.applicationContext
        scope.launch {
            // NonCancellable lets the link request run to completion on IO even if the screen's
            // scope is cancelled mid-request. The application context is used so the work does not
            // hold the screen's context.
            val result = withContext(NonCancellable + Dispatchers.IO) { linkCode(app, hwid, code) }
            busy = false
            // Success needs both a Linked result and the stored linked flag. A Linked result
            // without the saved flag takes the error path.
            if (result is LinkCodeResult.Linked && PrefsManager.isLinked) {
                onLinked()
            } else {
                // When the policy has no specific text for the result, a generic network error
                // message is shown.
                error = LinkCodePolicy.errorText(result)
                    ?: "Не удалось завершить вход. Проверьте интернет и попробуйте ещё раз."
                // Wrong/consumed code: clear it so the user starts a fresh one.
                if (result is LinkCodeResult.NotFound || result is LinkCodeResult.BadCode) {
                    code = ""
                }
            }
        }
    }

    TvButton(
        text = if (busy) "Входим…" else "Войти",
        onClick = remember(ctx, scope, hwid, onLinked) { ::submit },
        enabled = LinkCodePolicy.isComplete(code) && !busy,
        primary = true, minWidth = 220.dp, height = 48.dp, fontSize = 20.sp,
    )
    error?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = orange, fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
    }
}

/**
 * Shows the connect screen. One focused button toggles the VPN, with status, traffic and
 * subscription lines below it and an optional notice.
 */
@Composable
internal fun TvConnectScreen(
    tenant: Tenant,
    demo: String?,
    linkRev: Int,
    notice: String?,
    onConnect: (NeonVpnState) -> Unit,
    onDisconnect: () -> Unit,
    onSwitchProject: () -> Unit,
) {
    val state = rememberNeonVpnState(demo)
    val btnFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { btnFocus.requestFocus() } }
    // PrefsManager reads are not observed by Compose. The subscription line refreshes only when
    // the ring state changes or the caller bumps linkRev.
    val sub = remember(state.ring, linkRev) {
        SubscriptionDisplay.view(
            PrefsManager.expiresAt,
            PrefsManager.remainingGb,
            System.currentTimeMillis(),
        )
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 27.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(tenant.displayName, color = textHigh, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(28.dp))

        // One big button: connect → disconnect.
        val btnText = when (state.ring) {
            VpnRingState.Off -> "Подключить"
            VpnRingState.Connecting -> "Отменить"
            VpnRingState.On -> "Отключить"
        }
        TvButton(
            text = btnText,
            onClick = remember(state, onConnect, onDisconnect) { { if (state.ring == VpnRingState.Off) onConnect(state) else onDisconnect() } },
            modifier = Modifier.focusRequester(btnFocus),
            primary = true, minWidth = 420.dp, height = 96.dp, fontSize = 34.sp,
        )
        Spacer(Modifier.height(24.dp))

        val statusText = when (state.ring) {
            VpnRingState.Off -> "Отключено"
            // While connecting, the status shows the state's own progress text instead of a fixed
            // label.
            VpnRingState.Connecting -> state.progressText
            VpnRingState.On -> "Подключено · ${state.serverText} · ${state.timerText}"
        }
        val statusColor = if (state.ring == VpnRingState.On) success else textHigh
        Text(statusText, color = statusColor, fontSize = 26.sp, fontWeight = FontWeight.Medium)
        if (state.ring == VpnRingState.On) {
            Spacer(Modifier.height(8.dp))
            Text("↓ ${state.downText}   ↑ ${state.upText}", color = textMute, fontSize = 20.sp)
        }
        Spacer(Modifier.height(20.dp))
        // The subscription line turns orange when the display marks it as a warning.
        Text("Подписка: ${sub.line}", color = if (sub.warn) orange else textMute, fontSize = 22.sp)
        notice?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = orange, fontSize = 20.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(36.dp))
        TvButton("Сменить проект", onSwitchProject, fontSize = 20.sp)
    }
}

/**
 * TV button with a clear focus state: the focused button is scaled up and gets a
 * thicker cyan outline, so it reads on the dark backdrop.
 */
@Composable
private fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    minWidth: Dp = 0.dp,
    height: Dp = 56.dp,
    fontSize: TextUnit = 22.sp,
    horizontalPadding: Dp = 24.dp,
) {
    // Focus is tracked by hand, and it drives the scale, outline width and colour below.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(16.dp)
    // Fill, border and scale flip on focus instead of relying on clickable's indication.
    val fill = when {
        !enabled -> surface2
        primary -> violet600
        else -> surface3
    }
    // onFocusChanged sits before clickable in the chain, so it sees the focus of the clickable's
    // focus target. scale comes first, so the whole clipped shape grows by 6% together with its
    // border.
    Box(
        modifier = modifier
            .scale(if (focused) 1.06f else 1f)
            .widthIn(min = minWidth)
            .height(height)
            .clip(shape)
            .background(fill)
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) cyan else outlineCol,
                shape = shape,
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) textHigh else textHint, fontSize = fontSize,
            fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Render [content] as a QR bitmap, or null on encode failure. */
internal fun tvQrBitmap(content: String): Bitmap? = runCatching {
    // The QR is encoded into a 600x600 matrix. If encoding throws, runCatching turns it into null.
    val px = 600
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, px, px)
    // The pixel array is row-major: index i maps to column i % px and row i / px. For example, i =
    // 601 is column 1, row 1.
    val pixels = IntArray(px * px) { i ->
        if (matrix.get(i % px, i / px)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    // RGB_565 has no alpha channel, which is enough for pure black and white modules.
    Bitmap.createBitmap(pixels, px, px, Bitmap.Config.RGB_565)
}.getOrNull()
