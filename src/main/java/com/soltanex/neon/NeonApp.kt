/*
 * Draws the phone UI in Compose: NeonApp shows the splash, then one of five tabs above a bottom
 * bar over the aurora background. Each tab keeps its own remembered state, loads data in
 * LaunchedEffect on Dispatchers.IO and writes it into Compose state; reconnect, log sending and
 * update install go to MainActivity through openMain intents. A shared linkRev counter, handed to
 * incrementLinkRevAfterDelay at startup and bumped when the link-code dialog closes, keys the
 * reloads of the Friends, Pay and Devices tabs and the subscription card. Screen, Line, Action and
 * Card give the tabs a common look.
 */
package com.soltanex.neon

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.PrefsManager
import com.soltanex.TenantAccountLinkActivity
import com.soltanex.TenantAuthActivity
import com.soltanex.TenantQrScannerActivity
import com.soltanex.TenantTariff
import com.soltanex.UpdateSurfacePolicy
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.vpnr.design.VpnrTheme
import online.vpnr.design.cyan
import online.vpnr.design.magenta
import online.vpnr.design.monoSpeed
import online.vpnr.design.orange
import online.vpnr.design.pill
import online.vpnr.design.success
import online.vpnr.design.surface1
import online.vpnr.design.textHigh
import online.vpnr.design.textHint
import online.vpnr.design.textMute
import online.vpnr.design.violet
import online.vpnr.design.violet600

/**
 * The phone UI: the splash, then the five tabs over the aurora background. Network work runs on IO
 * and lands in Compose state; prefs are re-read when the account link changes (linkRev).
 */
@Composable
fun NeonApp(demoState: String?, onConnect: (NeonVpnState) -> Unit, onDisconnect: () -> Unit) = VpnrTheme {
    // rememberSaveable keeps the flag across configuration changes, so the splash is not shown
    // again after a rotation.
    var splash by rememberSaveable { mutableStateOf(true) }
    // Returning early skips the rest of the composition; the splash's callback flips the flag,
    // which recomposes into the tabs.
    if (splash) return@VpnrTheme NeonSplash { splash = false }
    val ctx = LocalContext.current
    var tab by rememberSaveable { mutableStateOf(NeonTab.Vpn) }
    val state = rememberNeonVpnState(demoState)
    // Only changes of this counter matter, not its value: each change rekeys the tabs' reloads.
    val linkRev = remember { mutableStateOf(0) }
    // Runs once, when the tabs first compose after the splash. The steps run in sequence in one
    // coroutine, so the link refresh on IO finishes before the revision is handed on.
    LaunchedEffect(Unit) {
        loadInboxCache()
        withContext(Dispatchers.IO) { refreshLinkForContext(ctx) }
        incrementLinkRevAfterDelay(linkRev)
    }
    Box(Modifier.fillMaxSize()) {
        AuroraBackground()
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // weight(1f) gives the tab all the height left after the bottom bar, which keeps the
            // bar at the bottom.
            Box(Modifier.weight(1f)) {
                when (tab) {
                    // The VPN tab gets the MutableState itself because its link dialog increments
                    // it; the other tabs only read the value.
                    NeonTab.Vpn -> VpnTab(state, linkRev, onConnect, onDisconnect)
                    NeonTab.Friends -> FriendsTab(linkRev.value)
                    NeonTab.Pay -> PayTab(linkRev.value)
                    NeonTab.Devices -> DevicesTab(linkRev.value)
                    NeonTab.Help -> HelpTab()
                }
            }
            // Choosing a tab rewrites the saved tab, the when above composes a different tab, and
            // the old tab's remembered state is discarded.
            NeonBottomBar(tab) { tab = it }
        }
    }
}

/**
 * Heading plus content in a vertically scrolling column with 16 dp padding and 12 dp spacing.
 */
@Composable
private fun Screen(title: String, content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
) {
    Text(title, color = textHigh, style = MaterialTheme.typography.headlineSmall)
    content()
}

/**
 * One text line; big switches from bodyMedium to titleMedium, and the colour defaults to the muted
 * tone.
 */
@Composable
private fun Line(text: String, color: Color = textMute, big: Boolean = false) =
    Text(text, color = color, style = if (big) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium)

/**
 * Pill-shaped violet button used for the tabs' main actions.
 */
@Composable
private fun Action(text: String, onClick: () -> Unit) = Button(
    onClick, shape = pill, colors = ButtonDefaults.buttonColors(containerColor = violet600),
) { Text(text, color = textHigh) }

/**
 * A full-width GlassCard that becomes clickable only when onClick is given, so display-only cards
 * take no clicks.
 */
@Composable
private fun Card(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) =
    GlassCard(if (onClick == null) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().clickable(onClick = onClick), content = content)

/**
 * One decimal with a dot whatever the device locale, e.g. 12f gives "12.0".
 */
private fun gb(v: Float) = String.format(Locale.US, "%.1f", v)

/**
 * parseColor throws on a string it cannot read; runCatching turns that into the fallback, so a bad
 * marquee colour does not break the tab.
 */
private fun hex(s: String, fallback: Color) = runCatching { Color(android.graphics.Color.parseColor(s)) }.getOrDefault(fallback)

/**
 * Hands work to MainActivity by action string with no transition animation; the APK path travels
 * as update_apk_path only when given.
 */
private fun Context.openMain(action: String, apkPath: String? = null) = startActivity(
    Intent(this, MainActivity::class.java).setAction(action).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        .apply { apkPath?.let { putExtra("update_apk_path", it) } },
)

@Composable
private fun VpnTab(state: NeonVpnState, linkRev: MutableState<Int>, onConnect: (NeonVpnState) -> Unit, onDisconnect: () -> Unit) {
    val ctx = LocalContext.current
    // Reading linkRev.value here subscribes this composable to it, so a bump recomposes the tab
    // and passes the new rev to SubscriptionCard.
    val rev = linkRev.value
    var marquee by remember { mutableStateOf<NeonNet.Marquee?>(null) }
    var linking by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf<AppMessage?>(null) }
    // These copies of repository values are refreshed by the polling loop below and also set at
    // once by choose, so a tap shows immediately.
    var auto by remember { mutableStateOf(ServerRepository.autoSelect) }
    var selected by remember { mutableStateOf(ServerRepository.selectedUid) }
    var servers by remember { mutableStateOf(ServerRepository.list()) }
    // An absent key means the ping is still running; a null value means it gave no result.
    val pings = remember { mutableStateMapOf<String, Int?>() }
    // Loaded once; a null config or marquee leaves the bar hidden.
    LaunchedEffect(Unit) { marquee = loadAppConfig(ctx)?.marquee }
    // The accepted config and the choice change elsewhere too (MainActivity headless, the older UI, the tile).
    LaunchedEffect(Unit) {
        // Every 900 ms the list, the auto flag and the selection are re-read; the loop ends only
        // when the effect leaves composition.
        while (true) { servers = ServerRepository.list(); auto = ServerRepository.autoSelect; selected = ServerRepository.selectedUid; delay(900) }
    }
    // The effect restarts only when the list differs by equals, cancelling pings still running and
    // starting one child coroutine per server, so pings run in parallel.
    LaunchedEffect(servers) { servers.forEach { s -> launch { pings[s.uid] = ServerRepository.ping(s.host, s.port) } } }
    // A new choice while the tunnel is up is applied by MainActivity's reconnect.
    fun choose(uid: String?) {
        // null means auto-select; any uid selects that server.
        if (uid == null) ServerRepository.enableAuto() else ServerRepository.select(uid)
        // Local state is set right away instead of waiting up to 900 ms for the poll.
        auto = uid == null; selected = uid ?: ""
        // With the ring Off the choice is only stored for the next connect; in Connecting or On,
        // beginSwitch runs before the reconnect intent is sent.
        if (state.ring != VpnRingState.Off) { state.beginSwitch(); ctx.openMain("com.soltanex.NEON_RECONNECT") }
    }
    Screen("VPN") {
        marquee?.let { m ->
            Text(m.text, color = hex(m.textColor, textHigh), fontSize = m.fontSize.sp, maxLines = 1,
                modifier = Modifier.fillMaxWidth().background(hex(m.bgColor, surface1), pill).padding(8.dp).basicMarquee())
        }
        // Connecting shows the service's progress text; On and Off use fixed labels.
        val (status, color) = when (state.ring) {
            VpnRingState.On -> "Защищено" to success
            VpnRingState.Connecting -> state.progressText to violet
            VpnRingState.Off -> "Не защищено" to orange
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            VpnrMark(connecting = state.ring == VpnRingState.Connecting, modifier = Modifier.weight(1f))
            val unread = InboxStore.unread
            // The envelope shows a count only above zero; a tap sets sheetOpen, which the inbox
            // dialog below checks.
            Text(if (unread > 0) "✉ $unread" else "✉", color = if (unread > 0) magenta else textHint,
                modifier = Modifier.clickable { InboxStore.sheetOpen = true }.padding(8.dp))
            StatusPill(status, color)
        }
        ConnectRing(state.ring, Modifier.align(Alignment.CenterHorizontally)) {
            // One button toggles: Off connects with this state, any other ring, Connecting
            // included, disconnects.
            if (state.ring == VpnRingState.Off) onConnect(state) else onDisconnect()
        }
        Text("${state.timerText}  ↓ ${state.downText}  ↑ ${state.upText}", color = textMute, style = monoSpeed,
            modifier = Modifier.align(Alignment.CenterHorizontally))
        // trim removes the gap when either text is empty.
        Line("${state.serverText}  ${state.sessionText}".trim(), textHint)
        // The link action only sets a flag; the dialog itself is composed after Screen.
        SubscriptionCard(rev) { linking = true }
        Card {
            Line("Серверы", textHigh, big = true)
            // Remembered per servers, auto and selected, so the repository check runs only when
            // one of them changes, not on every recomposition.
            if (remember(servers, auto, selected) { ServerRepository.selectionNeedsChoice() })
                Line("Выбранного сервера больше нет в списке — выберите другой или автовыбор", orange)
            ServerRow("Автовыбор", auto, "") { choose(null) }
            // A ping not yet in the map shows "…", a null result "—", otherwise e.g. 42 gives "42
            // мс".
            servers.forEach { s ->
                val ping = if (s.uid !in pings) "…" else pings[s.uid]?.let { "$it мс" } ?: "—"
                // A server row is marked only when auto is off; with auto on only the Автовыбор
                // row is marked.
                ServerRow(s.name, !auto && s.uid == selected, ping) { choose(s.uid) }
            }
        }
        UpdateSurface()
    }
    // Whenever the dialog calls back, linkRev is bumped, so every tab keyed on it reads the
    // account from prefs again.
    if (linking) LinkCodeDialog { linking = false; linkRev.value++ }
    // Outside tap or Back closes the sheet by clearing sheetOpen.
    if (InboxStore.sheetOpen) Dialog({ InboxStore.sheetOpen = false }) {
        Surface(shape = RoundedCornerShape(20.dp), color = surface1) {
            // heightIn caps the sheet at 520 dp so a long inbox scrolls inside the lazy list.
            LazyColumn(Modifier.heightIn(max = 520.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { Line(if (InboxStore.messages.isEmpty()) "Сообщений нет" else "Сообщения", textHigh, big = true) }
                // Keyed by message id, so rows keep their identity when messages are added or
                // reordered.
                items(InboxStore.messages, key = { it.id }) { m ->
                    Column(Modifier.fillMaxWidth().clickable { opened = m }) {
                        // New messages are drawn bright and large; any other state is muted.
                        Line(m.title, if (m.state == "new") textHigh else textMute, big = m.state == "new")
                        // Empty date or body parts are dropped before joining, so no stray
                        // separator appears.
                        Line(listOf(m.dateLabel, m.body).filter { it.isNotEmpty() }.joinToString(" · "), textHint)
                    }
                }
            }
        }
    }
    // An urgent message pops up by itself; one opened from the sheet shows the same way.
    (opened ?: InboxStore.popupQueue.firstOrNull())?.let { m ->
        fun ack(action: String) { opened = null; InboxStore.ack(ctx, m.id, action) }
        // A message opened from the sheet wins over the popup queue. Dismissing without a button
        // only marks the popup shown; the buttons acknowledge with read, snoozed or dismissed and
        // clear opened.
        AlertDialog(
            onDismissRequest = { opened = null; InboxStore.markPopupShown(m.id) }, containerColor = surface1,
            title = { Text(m.title, color = textHigh) },
            text = {
                Column {
                    Line(m.body)
                    // A link button appears only when safeUrl is set; its label falls back to the
                    // URL itself.
                    m.safeUrl?.let { u -> TextButton({ ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }) { Text(m.urlLabel ?: u) } }
                }
            },
            confirmButton = { TextButton({ ack("read") }) { Text("OK") } },
            dismissButton = {
                if (m.buttons == "ok_snooze") TextButton({ ack("snoozed") }) { Text("Напомнить позже") }
                if (m.buttons == "ok_dismiss") TextButton({ ack("dismissed") }) { Text("Больше не показывать") }
            },
        )
    }
    // The notice appears only while canShowNow allows it; LaunchedEffect keyed on the observed
    // value calls onShown once per value, with the current runtime generation.
    NeonDeadServer.observed?.takeIf { NeonDeadServer.canShowNow(it) }?.let { a ->
        LaunchedEffect(a) { NeonDeadServer.onShown(a, MyVpnService.activeRuntimeGeneration()) }
        // Enabling auto clears the observation with reason enable_auto, then goes through
        // choose(null), so a running tunnel reconnects too.
        AutoNotice(a.name, { NeonDeadServer.dismiss(a) }) { NeonDeadServer.clear("enable_auto"); choose(null) }
    }
    // A result that cannot be shown now is dropped inside an effect rather than during
    // composition; a showable one uses the policy's title and text instead of AutoNotice's
    // defaults.
    NeonManualTerminal.observed?.let { r ->
        if (!NeonManualTerminal.canShowNow()) LaunchedEffect(r) { NeonManualTerminal.dropIfNotShowable(r, "not_showable") }
        else AutoNotice(r.serverName, { NeonManualTerminal.clear("dismissed") }, ManualTerminalAlertPolicy.title(r),
            ManualTerminalAlertPolicy.text(r, r.serverName)) { choose(null) }
    }
}

/**
 * A filled dot marks the chosen row; the ping is drawn in the monospaced speed style.
 */
@Composable
private fun ServerRow(name: String, chosen: Boolean, ping: String, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
) {
    Text(if (chosen) "●" else "○", color = if (chosen) cyan else textHint)
    Text(name, color = textHigh, modifier = Modifier.weight(1f))
    Text(ping, color = textHint, style = monoSpeed)
}

/** The dead-server and manual-terminal notices: the chosen server does not answer, offer auto-select. */
@Composable
private fun AutoNotice(
    server: String, onClose: () -> Unit, title: String = "Сервер «$server» не отвечает",
    text: String = "Включить автовыбор сервера?", onAuto: () -> Unit,
) = AlertDialog(
    onDismissRequest = onClose, containerColor = surface1,
    title = { Text(title, color = textHigh) },
    text = { Line(text) },
    confirmButton = { TextButton(onAuto) { Text("Включить автовыбор") } },
    dismissButton = { TextButton(onClose) { Text("Закрыть") } },
)

/** The account from prefs, re-read when [rev] changes (the card's content only sees what is passed in). */
@Composable
private fun SubscriptionCard(rev: Int, onLink: (() -> Unit)? = null) {
    // Computed on every recomposition from prefs and the current time, unlike linked, which is
    // re-read only when rev changes.
    val v = SubscriptionDisplay.view(PrefsManager.expiresAt, PrefsManager.remainingGb, System.currentTimeMillis())
    val linked = remember(rev) { PrefsManager.isLinked }
    // The two account lines exist only when linked; null selects the "not linked" line below.
    val account = if (!linked) null else listOf("${PrefsManager.linkedUsername} · ${v.line}",
        "Трафик: ${gb(PrefsManager.remainingGb)} из ${gb(PrefsManager.totalGb)} ГБ")
    Card {
        Line("Подписка", textHint)
        account?.let { Line(it[0], textHigh, big = true); Line(it[1]) } ?: Line("Устройство не привязано", orange, big = true)
        v.hint?.let { Line(it, if (v.warn) orange else textMute) }
        // While a bind is pending its status is shown in violet.
        if (NeonBindStatus.pending) Line(NeonBindStatus.status, violet)
        // Sign-in actions appear only where onLink is passed, which is the VPN tab's card, and
        // only while unlinked; PayTab passes none.
        if (onLink != null && account == null) {
            Action("Привязать по коду", onLink)
            val ctx = LocalContext.current
            Action("Сканировать QR") { ctx.startActivity(Intent(ctx, TenantQrScannerActivity::class.java)) }
            // Each provider id goes to TenantAuthActivity as the provider extra, e.g. Google sends
            // "google".
            listOf("vk" to "VK ID", "google" to "Google", "yandex" to "Яндекс").forEach { (id, name) ->
                Action("Войти через $name") { ctx.startActivity(Intent(ctx, TenantAuthActivity::class.java).putExtra("provider", id)) }
            }
        }
    }
}

/** The pending update: a banner, or a dialog when the policy asks for one (forced, or not snoozed). */
@Composable
private fun UpdateSurface() {
    val ctx = LocalContext.current
    var sourceRev by remember { mutableStateOf(0) }
    var update by remember { mutableStateOf<PendingUpdate?>(null) }
    // Asks for an update check once, when this surface enters composition.
    LaunchedEffect(Unit) { NeonActivity.maybeCheckUpdate(ctx) }
    // The listener bumps sourceRev for any key starting with pending_update_, which reloads the
    // pending update; PrefsListenerDisposer is the effect's cleanup when ctx changes or the
    // surface leaves composition.
    DisposableEffect(ctx) {
        val prefs = ctx.getSharedPreferences(PrefsManager.storageName(ctx), Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith("pending_update_") == true) sourceRev++
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        PrefsListenerDisposer(prefs, listener)
    }
    // Reloads on IO whenever sourceRev or resumeRev changes.
    LaunchedEffect(sourceRev, NeonUpdateSurface.resumeRev) { update = withContext(Dispatchers.IO) { loadPendingUpdate(ctx) } }
    val u = update ?: return
    val surface = UpdateSurfacePolicy.surface(u.version, u.forced, PrefsManager.pendingUpdateSnoozedVersion,
        PrefsManager.pendingUpdateSnoozedUntil, System.currentTimeMillis())
    // NONE hides banner and dialog; BANNER shows only the card; DIALOG shows the card and the
    // dialog.
    if (surface == UpdateSurfacePolicy.Surface.NONE) return
    // Installing is delegated to MainActivity with the APK path of the pending update.
    val install = { ctx.openMain("com.soltanex.INSTALL_UPDATE", u.apkPath) }
    // The snooze is written to prefs; the listener above reloads, and the policy then says BANNER.
    val later = {
        if (!u.forced) {
            // Forced updates are never snoozed: later does nothing for them and the Позже button
            // is hidden, so the dialog stays until the user installs.
            PrefsManager.pendingUpdateSnoozedVersion = u.version
            PrefsManager.pendingUpdateSnoozedUntil = UpdateSurfacePolicy.snoozeUntil(System.currentTimeMillis())
        }
    }
    // The banner card itself is the install button.
    Card(install) {
        Line("Доступно обновление · версия ${u.version}", cyan, big = true)
        Line("Нажмите, чтобы установить")
    }
    if (surface == UpdateSurfacePolicy.Surface.DIALOG) AlertDialog(
        onDismissRequest = later, containerColor = surface1,
        title = { Text("Обновление готово", color = textHigh) },
        text = { Line(u.changelog.ifBlank { "Доступна новая версия приложения." }) },
        confirmButton = { TextButton(install) { Text("Установить") } },
        dismissButton = { if (!u.forced) TextButton(later) { Text("Позже") } },
    )
}

@Composable
private fun FriendsTab(rev: Int) {
    val ctx = LocalContext.current
    val stats = remember { mutableStateOf<NeonNet.ReferralStats?>(null) }
    // An empty stored URL becomes null, which shows the create button instead of the link.
    val pageUrl = remember { mutableStateOf(PrefsManager.invitePageUrl.ifEmpty { null }) }
    val generating = remember { mutableStateOf(false) }
    var qr by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on rev, so stats and the invite load again after linking; the invite load starts only
    // after the stats load on IO returns.
    LaunchedEffect(rev) {
        withContext(Dispatchers.IO) { friendsScreenStats(ctx, stats) }
        friendsScreenInviteLoad(ctx, pageUrl)
    }
    val url = pageUrl.value
    Screen("Друзья") {
        Card {
            val s = stats.value
            if (s == null) Line("Статистика недоступна") else {
                Line("Приглашено: ${s.total} · подключились: ${s.success}", textHigh, big = true)
                Line("Получено бонусов: +${s.bonusGb} ГБ и +${s.bonusDays} дн.")
            }
        }
        Card {
            Line("Ссылка-приглашение", textHint)
            if (url != null) {
                inviteCopyRow(url, ctx)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Action("QR-код") { qr = true }
                    Action("Поделиться") { shareLink(ctx, url) }
                }
            } else Action(if (generating.value) "Готовим ссылку…" else "Создать приглашение") {
                // Further taps are ignored while generating is true; the flag is handed to
                // friendsScreenGenInvite together with pageUrl.
                if (!generating.value) {
                    generating.value = true
                    scope.launch(Dispatchers.IO) { friendsScreenGenInvite(ctx, pageUrl, generating) }
                }
            }
        }
    }
    // The QR dialog needs both the flag and a URL; without a URL it is not drawn.
    if (qr && url != null) Dialog({ qr = false }) {
        Surface(shape = RoundedCornerShape(20.dp), color = surface1) { QrDialogContent(ctx, url) { qr = false }() }
    }
}

@Composable
private fun PayTab(rev: Int) {
    val ctx = LocalContext.current
    val tariffs = remember { mutableStateOf<List<TenantTariff>>(emptyList()) }
    var checkout by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Tariffs load once, not per rev; until the list is non-empty the loading line stays, also
    // when loading yields nothing.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { payScreenTariffs(tariffs) } }
    Screen("Оплата") {
        SubscriptionCard(rev)
        if (tariffs.value.isEmpty()) Line("Тарифы загружаются…")
        tariffs.value.forEach { t ->
            Card({
                // Each tap requests a checkout URL on IO, stores it and opens it with ACTION_VIEW;
                // a null result opens nothing and clears the link shown below.
                scope.launch {
                    checkout = withContext(Dispatchers.IO) { NeonNet.createPayment(NeonNet.hwid(ctx), t.id) }
                    checkout?.let { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                }
            }) {
                Row {
                    Text(t.title, color = textHigh, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    Text(t.badge, color = magenta)
                }
                // e.g. price 299, days 30, gb 0 gives "299 ₽ · 30 дн."; zero days or GB are left
                // out.
                Line(listOfNotNull("${t.price} ₽", t.days.takeIf { it > 0 }?.let { "$it дн." }, t.gb.takeIf { it > 0 }?.let { "$it ГБ" }).joinToString(" · "))
            }
        }
        // The last checkout URL is also shown with a copy row.
        checkout?.let {
            Line("Ссылка на оплату", textHint)
            inviteCopyRow(it, ctx)
        }
    }
}

@Composable
private fun DevicesTab(rev: Int) {
    val ctx = LocalContext.current
    // A local revision passed to each device action; together with rev it keys the reload below.
    val devRev = remember { mutableStateOf(0) }
    var devices by remember { mutableStateOf<List<NeonNet.Device>?>(null) }
    var open by remember { mutableStateOf<NeonNet.Device?>(null) }
    val scope = rememberCoroutineScope()
    // A null from loadDevices shows the unavailable line instead of the list.
    LaunchedEffect(rev, devRev.value) { devices = withContext(Dispatchers.IO) { loadDevices(ctx) } }
    Screen("Устройства") {
        devices?.forEach { d ->
            Card({ open = d }) {
                Line(d.name + if (d.isCurrent) " · это устройство" else "", textHigh, big = true)
                // The limit is shown only when positive, e.g. 1.5 used of 10 gives "Трафик: 1.5 ГБ
                // из 10.0".
                Line("Трафик: ${gb(d.usedGb)} ГБ" + if (d.limitGb > 0) " из ${gb(d.limitGb)}" else "")
                if (d.blocked) Line("Заблокировано", orange)
            }
        } ?: Line("Список недоступен: устройство не привязано или нет сети")
        // Merging accounts is offered only when prefs say the device is linked, read at each
        // recomposition.
        if (PrefsManager.isLinked) Action("Объединить аккаунты") { ctx.startActivity(Intent(ctx, TenantAccountLinkActivity::class.java)) }
    }
    // The edited name is remembered per device, so opening another device resets it.
    open?.let { d ->
        var name by remember(d) { mutableStateOf(d.name) }
        // act closes the dialog first, then runs the action in the tab's scope, so it keeps
        // running after the dialog is gone.
        fun act(block: suspend () -> Unit) { open = null; scope.launch { block() } }
        AlertDialog(
            onDismissRequest = { open = null }, containerColor = surface1,
            title = { Text(d.name, color = textHigh) },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Имя") }, singleLine = true)
                    TextButton({ act { devicesSheetRefresh(ctx, d, devRev) } }) { Text("Обновить") }
                    // Blocked devices offer unblock; others offer block, except the current
                    // device.
                    if (d.blocked) TextButton({ act { unblockDeviceFromScreen(ctx, d, devRev) } }) { Text("Разблокировать") }
                    else if (!d.isCurrent) TextButton({ act { blockDeviceFromScreen(ctx, d, devRev) } }) { Text("Заблокировать", color = orange) }
                }
            },
            confirmButton = { TextButton({ act { renameDeviceFromSheet(ctx, d, name.trim(), devRev) } }, enabled = name.isNotBlank()) { Text("Сохранить") } },
            dismissButton = { TextButton({ open = null }) { Text("Закрыть") } },
        )
    }
}

@Composable
private fun HelpTab() {
    val ctx = LocalContext.current
    // The same lambda serves the button and the log-send sheet.
    val sendLogs = { ctx.openMain("com.soltanex.NEON_SEND_LOGS") }
    var picking by remember { mutableStateOf(false) }
    // Keyed on picking, so the bypass count is re-read when the picker opens or closes.
    val bypass = remember(picking) { PrefsManager.splitTunnelApps.size }
    Screen("Помощь") {
        Card {
            Line("Логи для поддержки", textHigh, big = true)
            Line("Если VPN работает плохо, отправьте логи — поддержка быстрее найдёт причину.")
            Action("Отправить логи", sendLogs)
            // Re-read on every change of finished, even a begin and a finish within one frame.
            val history = NeonLogSend.finished.let { logHistory() }
            // Each entry shows ✅ or ❌, its time and its via field.
            history.forEach { Line("${if (it.ok) "✅" else "❌"} ${it.time} · ${it.via}") }
            if (history.isEmpty()) Line("Отправок ещё не было", textHint)
        }
        TgProxyCard()
        Card({ picking = true }) {
            Line("Приложения в обход VPN", textHigh, big = true)
            Line("Выбрано: $bypass")
        }
    }
    // Dismissing the sheet clears NeonLogSend.visible.
    if (NeonLogSend.visible) Dialog({ NeonLogSend.visible = false }) {
        Surface(shape = RoundedCornerShape(20.dp), color = surface1) { LogSendSheetContent({ NeonLogSend.visible = false }, sendLogs) }
    }
    if (picking) Dialog({ picking = false }) { Surface(shape = RoundedCornerShape(20.dp), color = surface1) { AppPicker() } }
}

/** The split-tunnel list: launchable apps, ticked ones go around the tunnel (PrefsManager.splitTunnelApps). */
@Composable
private fun AppPicker() {
    val ctx = LocalContext.current
    var apps by remember { mutableStateOf<List<PickApp>?>(null) }
    // The ticked set starts from prefs and is written back on every toggle, so closing the dialog
    // needs no save step.
    var chosen by remember { mutableStateOf(PrefsManager.splitTunnelApps) }
    // Until loadPickApps returns, apps stays null and the loading title is shown.
    LaunchedEffect(Unit) { apps = loadPickApps(ctx) }
    LazyColumn(Modifier.heightIn(max = 520.dp).padding(12.dp)) {
        // Three title states: loading while null, empty list, and the list itself.
        item { Line(if (apps == null) "Загружаем приложения…" else if (apps!!.isEmpty()) "Других приложений нет" else "Приложения в обход VPN", textHigh, big = true) }
        items(apps.orEmpty(), key = { it.pkg }) { a ->
            val on = a.pkg in chosen
            Row(Modifier.fillMaxWidth().clickable {
                // Minus or plus builds a new collection, so assigning it triggers recomposition;
                // prefs get the same value.
                chosen = if (on) chosen - a.pkg else chosen + a.pkg
                PrefsManager.splitTunnelApps = chosen
            }, verticalAlignment = Alignment.CenterVertically) {
                a.icon?.let { Image(it, null, Modifier.size(28.dp)) }
                Text(a.label, color = textHigh, modifier = Modifier.weight(1f).padding(horizontal = 10.dp))
                // onCheckedChange is null, so the checkbox only displays; the row's click does the
                // toggling.
                Checkbox(on, null)
            }
        }
    }
}

/** The Telegram proxy bought from the account's traffic: status, create (1 GB), share and delete. */
@Composable
private fun TgProxyCard() {
    val ctx = LocalContext.current
    // The device id is computed once per composition of the card.
    val hwid = remember { NeonNet.hwid(ctx) }
    var proxy by remember { mutableStateOf<NeonNet.TgProxy?>(null) }
    var note by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // call runs the action on IO, stores its note, then re-fetches the status, so the card
    // reflects what the action did.
    fun call(action: () -> String) = scope.launch {
        withContext(Dispatchers.IO) { note = action(); proxy = NeonNet.tgProxyStatus(hwid) }
    }
    // The first call has an empty note, so it only loads the status.
    LaunchedEffect(Unit) { call { "" } }
    Card {
        Line("Прокси для Telegram", textHigh, big = true)
        val p = proxy
        when {
            p == null -> Line("Статус прокси недоступен")
            p.exists -> {
                // MB values are truncated to whole numbers, e.g. 12.9 shows as 12.
                Line("Израсходовано ${p.usedMb.toInt()} из ${p.limitMb.toInt()} МБ, осталось ${p.remainingMb.toInt()} МБ")
                inviteCopyRow(p.tgLink, ctx)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shares shareUrl, or tgLink when shareUrl is empty.
                    Action("Поделиться") { shareLink(ctx, p.shareUrl.ifEmpty { p.tgLink }) }
                    Action("Удалить") { call { if (NeonNet.tgProxyDelete(hwid)) "Прокси удалён, остаток вернулся на баланс" else "Не удалось удалить прокси" } }
                }
            }
            else -> {
                Line("Доступно для прокси: ${p.availableMb.toInt()} МБ")
                // Asks for a 1 GB proxy; a null result shows the failure note.
                Action("Создать прокси на 1 ГБ") { call { if (NeonNet.tgProxyCreate(hwid, 1) != null) "Прокси создан" else "Не удалось создать: мало трафика?" } }
            }
        }
        // The latest action's note stays until another call replaces it.
        if (note.isNotEmpty()) Line(note, violet)
    }
}
