/*
 * Builds and drives the older screen through extension functions on MainActivity. setUpLegacyUi
 * binds the layout, wires each button to the dialogs defined here, and starts the background
 * checks: marquee, friend devices and pending diagnostics. Network work runs in lifecycleScope
 * coroutines, with blocking calls moved to Dispatchers.IO, and results come back as dialogs,
 * toasts or small task objects. State shared between calls lives in PrefsManager and in
 * MainActivity fields such as handler, hwid, allServers and pendingFriendDeviceId. The atomic
 * flags logSendInFlight and ticketRetryInFlight let only one log send and one ticket retry run at
 * a time.
 */
package com.soltanex

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.soltanex.neon.NeonNet
import com.soltanex.neon.tvQrBitmap
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import vpnr.CaptchaHandler
import vpnr.Vpnr

// MainActivity's older UI: the VPN panel, the three fragments and the dialogs their pieces drive.

private const val TUTORIAL_VERSION = 1
/**
 * VkOAuthWebViewClient receives this page, and it is also the redirect_uri of VK_OAUTH_URL, so the
 * two always match.
 */
private const val VK_OAUTH_REDIRECT = "https://oauth.vk.com/blank.html"
/**
 * An implicit-grant request (response_type=token) with offline scope; the token comes back on the
 * redirect page rather than through a code exchange.
 */
private const val VK_OAUTH_URL = "https://oauth.vk.com/authorize?client_id=VK_APP_ID_PLACEHOLDER&display=mobile&scope=offline" +
    "&response_type=token&redirect_uri=$VK_OAUTH_REDIRECT"
/**
 * Spinner positions index into this array, and the stored provider is matched by its name, so
 * order and spelling both matter.
 */
private val DOH_PROVIDERS = arrayOf("cloudflare", "google", "quad9")

/** Opened without a Neon action: the layout, its views and what runs once it shows. */
fun MainActivity.setUpLegacyUi() {
    setContentView(R.layout.activity_main)
    statusText = findViewById(R.id.statusText)
    cashbackBadge = findViewById(R.id.cashbackBadge)
    marqueeText = findViewById(R.id.marqueeText)
    logProgressBar = findViewById(R.id.logProgressBar)
    logInputLayout = findViewById(R.id.logInputLayout)
    fixButton = findViewById(R.id.fixButton)
    // Clears every pending callback on handler when the activity is destroyed: the cashback timer,
    // the delayed reconnect and the friend polling. None of them then runs against a dead
    // activity.
    lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) handler.removeCallbacksAndMessages(null) })
    updateUI()
    val picker = findViewById<TextView>(R.id.serverPicker)
    picker.text = serverLabel()
    picker.setOnClickListener { showServerPickerDialog(picker) }
    // One button toggles. A connect still in progress counts as running, so a second tap cancels
    // it instead of starting another.
    findViewById<View>(R.id.connectButton).setOnClickListener { if (isConnected || isConnecting) disconnect() else connect() }
    findViewById<View>(R.id.fixButton).setOnClickListener { reconnect() }
    findViewById<View>(R.id.logsButton).setOnClickListener { sendLogsOnly(false) }
    findViewById<View>(R.id.tgProxyButton).setOnClickListener { showTelegramProxy() }
    findViewById<View>(R.id.infoButton).setOnClickListener {
        // While checkFriendDevices has stored a friend device awaiting setup, the info button
        // opens that device's limit dialog instead of the info dialog.
        if (pendingFriendDeviceId >= 0) showFriendSetupDialog(pendingFriendDeviceId) else showInfoDialog()
    }
    findViewById<View>(R.id.friendButton).setOnClickListener {
        AlertDialog.Builder(this).setTitle("Подключить устройство друга")
            .setItems(arrayOf("Показать QR-код", "Отправить ссылку")) { _, w -> if (w == 0) showFriendLinkQr() else sendFriendLink() }.show()
    }
    findViewById<Spinner>(R.id.dohSpinner).apply {
        adapter = ArrayAdapter(this@setUpLegacyUi, android.R.layout.simple_spinner_dropdown_item, DOH_PROVIDERS)
        // indexOf returns -1 for a stored name not in the array; coerceAtLeast(0) then shows the
        // first provider.
        setSelection(DOH_PROVIDERS.indexOf(PrefsManager.dohProvider).coerceAtLeast(0))
        onItemSelectedListener = ProviderSelectedListener(DOH_PROVIDERS)
    }
    // Each listener captures its own id from the loop, so showTab receives the icon that was
    // tapped.
    for (id in listOf(R.id.nav_vpn, R.id.nav_friends, R.id.nav_pay, R.id.nav_help)) findViewById<View>(id).setOnClickListener { showTab(id) }
    // After recreation the fragment manager restores the shown fragment, so the VPN panel is
    // hidden again to match it.
    if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) != null) findViewById<View>(R.id.vpnPanel).visibility = View.GONE
    // If the core rejects the handler, the failure is only logged and the app runs without
    // captchas. Each request is moved onto the UI thread before a dialog is built.
    runCatching { Vpnr.setCaptchaHandler(CaptchaHandler { url -> runOnUiThread { showCaptcha(url) } }) }
        .onFailure { VpnLogger.w("captcha handler not set: ${it.javaClass.simpleName}") }
    if (PrefsManager.cashbackActive || PrefsManager.cashbackUpcoming) {
        cashbackBadge?.visibility = View.VISIBLE
        // The badge's countdown is driven by CashbackTimerTask on handler. The formatter uses
        // Locale.US so its digits do not depend on the device locale.
        handler.post(CashbackTimerTask(SimpleDateFormat("yyyy-MM-dd", Locale.US), this))
    }
    checkLinkStatus()
    loadMarquee()
    checkFriendDevices()
    // A ticket file or stored log body left by an earlier failed send is retried at startup; the
    // two flags tell the task which of them to resend.
    val hasTicket = pendingTicketFile().isFile
    val hasLogs = PrefsManager.pendingLogBody.isNotEmpty()
    if (hasTicket || hasLogs) lifecycleScope.launch { SchedulePendingDiagnosticsRetryTask(hasTicket, this@setUpLegacyUi, hasLogs)() }
    // Posting to the decor view defers the overlay until after the current layout pass, when the
    // target views have positions.
    if (PrefsManager.tutorialVersion < TUTORIAL_VERSION) window.decorView.post {
        // The version is stored before the overlay shows, so the tutorial does not come back even
        // if it is left halfway.
        PrefsManager.tutorialVersion = TUTORIAL_VERSION
        TutorialOverlay.show(this, listOf(
            TutorialStep(R.id.connectButton, "Подключение и отключение VPN"),
            TutorialStep(R.id.serverPicker, "Сервер: автовыбор или любой из списка"),
            TutorialStep(R.id.logsButton, "Что-то не работает? Отправьте логи"),
            TutorialStep(R.id.navBar, "Друзья, оплата и помощь"),
        ))
    }
}

/** The nav icons: the VPN panel, or one of the three fragments in its place. */
private fun MainActivity.showTab(id: Int) {
    // Any id other than the three fragment icons, in practice nav_vpn, yields null and means "show
    // the VPN panel".
    val f: Fragment? = when (id) {
        R.id.nav_friends -> FriendsFragment()
        R.id.nav_pay -> PaymentFragment()
        R.id.nav_help -> HelpFragment()
        else -> null
    }
    findViewById<View>(R.id.vpnPanel).visibility = if (f == null) View.VISIBLE else View.GONE
    val fm = supportFragmentManager
    // replace drops whatever fragment was in the container; with no fragment, the current one is
    // removed so the container is empty under the panel.
    if (f != null) fm.beginTransaction().replace(R.id.fragmentContainer, f).commit()
    else fm.findFragmentById(R.id.fragmentContainer)?.let { fm.beginTransaction().remove(it).commit() }
}

private fun MainActivity.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

/**
 * Not cancelable, so every caller must dismiss it on both success and failure.
 */
private fun MainActivity.progressDialog(text: String): AlertDialog =
    AlertDialog.Builder(this).setMessage(text).setCancelable(false).show()

/**
 * Blank or whitespace-only input is ignored, so onOk only ever receives trimmed, non-empty text.
 */
private fun MainActivity.askText(title: String, value: String, number: Boolean, onOk: (String) -> Unit) {
    val input = EditText(this).apply {
        setText(value)
        if (number) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }
    AlertDialog.Builder(this).setTitle(title).setView(input)
        .setPositiveButton("OK") { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(onOk) }
        .setNegativeButton("Отмена", null).show()
}

private fun MainActivity.openUrl(url: String) {
    // An empty url does nothing; a link no installed app can open produces a toast instead of a
    // crash.
    if (url.isNotEmpty()) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.onFailure { toast("Нет приложения для ссылки") }
}

private fun MainActivity.shareText(text: String, title: String) =
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), title))

/**
 * A missing package entry or a null versionName both show as "?".
 */
private fun MainActivity.appVersion(): String =
    runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "?"

/**
 * This single line heads both uploaded log bundles and support tickets.
 */
private fun MainActivity.deviceInfo(): String =
    "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), " +
        "${AppBrand.name(this)} ${appVersion()}, device $hwid"

/** Stop, then a fresh connect once the service had a moment to tear down. */
private fun MainActivity.reconnect() {
    disconnect()
    // The 1000 ms delay gives the service time to tear down before the new connect starts.
    handler.postDelayed({ connect() }, 1000)
}

private fun MainActivity.showInfoDialog() {
    // The values are formatted with the default locale, e.g. 12.345 GB shows as "12.3"; take(10)
    // keeps the first ten characters of expiresAt.
    val account = if (PrefsManager.isLinked) "Осталось: %.1f ГБ, до %s".format(PrefsManager.remainingGb, PrefsManager.expiresAt.take(10)) else "Не привязано"
    AlertDialog.Builder(this).setTitle(AppBrand.name(this))
        .setMessage("$account\nВерсия: ${appVersion()}\nID устройства: $hwid")
        .setPositiveButton("Проверить обновления") { _, _ -> lifecycleScope.launch { CheckForUpdatesCoroutine(this@showInfoDialog, false).run() } }
        .setNegativeButton("Закрыть", null).show()
}

fun MainActivity.startInfoButtonBlink() {
    // Fades from full to 20% opacity over 600 ms and back, with no end, until stopInfoButtonBlink
    // clears it.
    findViewById<View>(R.id.infoButton)?.startAnimation(AlphaAnimation(1f, 0.2f).apply {
        duration = 600
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    })
}

fun MainActivity.stopInfoButtonBlink() {
    findViewById<View>(R.id.infoButton)?.clearAnimation()
}

fun MainActivity.updateVpnButtonVisibility(found: Boolean) {
    findViewById<View>(R.id.connectButton)?.visibility = if (found) View.VISIBLE else View.GONE
}

/** "3д 4ч", "4ч 12м" or "12м". */
fun MainActivity.formatCountdown(ms: Long): String {
    // Whole minutes, truncated: 95 minutes gives "1ч 35м", 1500 gives "1д 1ч", anything under a
    // minute "0м".
    val m = ms / 60_000
    return when {
        m >= 1440 -> "${m / 1440}д ${m % 1440 / 60}ч"
        m >= 60 -> "${m / 60}ч ${m % 60}м"
        else -> "${m}м"
    }
}

/** The marquee banner of /api/apk/config, run across the top a few times, then hidden. */
private fun MainActivity.loadMarquee() = lifecycleScope.launch {
    // A failed request, or a config without a marquee, leaves the banner hidden with no message.
    val m = withContext(Dispatchers.IO) { runCatching { NeonNet.appConfig(hwid) }.getOrNull() }?.marquee ?: return@launch
    val tv = marqueeText ?: return@launch
    tv.text = m.text
    tv.textSize = m.fontSize
    // An unparsable colour throws inside runCatching. If textColor fails, the background is never
    // set, but the text still shows.
    runCatching { tv.setTextColor(Color.parseColor(m.textColor)); tv.setBackgroundColor(Color.parseColor(m.bgColor)) }
    tv.visibility = View.VISIBLE
    // Moves from the parent's right edge (1f) until fully past its left edge (-1f), with no
    // vertical movement.
    tv.startAnimation(TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, -1f,
        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f).apply {
        // Longer text moves slower so it stays readable: 50 characters gives 8000 + 6000 = 14000
        // ms per pass.
        duration = 8000L + m.text.length * 120L
        // A repeat count of 2 means three passes in total; the listener acts once the last pass
        // ends.
        repeatCount = 2
        setAnimationListener(MarqueeAnimationEndListener(this@loadMarquee))
    })
}

// ── servers ──

private fun MainActivity.serverLabel(name: String? = null): String = "Сервер: " + when {
    // Auto-select wins whenever it is on or no uid is stored. Otherwise the given name is shown,
    // or the raw uid when no name is passed, as at startup.
    PrefsManager.autoSelectServer || PrefsManager.selectedServerUid.isBlank() -> "автовыбор"
    else -> name ?: PrefsManager.selectedServerUid
}

/** The manual server list, pinged row by row; picking one stores it and reconnects a running VPN. */
fun MainActivity.showServerPickerDialog(view: TextView) {
    // With both lists empty, the servers are fetched first, then either a toast or a refreshed
    // picker follows. The early return keeps a rowless dialog from being built.
    if (allServers.isEmpty() && submarineServers.isEmpty()) {
        lifecycleScope.launch {
            fetchAllServersSuspend()
            if (allServers.isEmpty() && submarineServers.isEmpty()) showNoServersToast(this@showServerPickerDialog)
            else ServerPickerRefresh(this@showServerPickerDialog, view).run()
        }
        return
    }
    // Header rows carry a null uid and isHeader, so clicks on them are ignored. Only servers of
    // type "vpn" and "x5" are listed from allServers, and one without a uid is identified by
    // "host:port".
    val items = buildList {
        add(PickerItem("⚡ Автовыбор", "auto"))
        for ((title, group) in listOf("VPN" to allServers.filter { it.type == "vpn" }, "Мобильные" to allServers.filter { it.type == "x5" })) {
            if (group.isEmpty()) continue
            add(PickerItem("── $title ──", null, true))
            group.forEach { add(PickerItem(it.name, it.uid ?: "${it.host}:${it.port}")) }
        }
        if (submarineServers.isNotEmpty()) add(PickerItem("── 🚤 Подводная лодка ──", null, true))
        submarineServers.forEach { add(PickerItem(it.name, it.uid)) }
        if (TenantManager.current(this@showServerPickerDialog).allowsLegacyBunker) add(PickerItem("🛡 Бункер", "bunker"))
    }
    // items and labels share indices, which the click handler relies on.
    val labels = items.map { it.label }.toTypedArray()
    val list = ListView(this).apply { adapter = ArrayAdapter(this@showServerPickerDialog, android.R.layout.simple_list_item_1, labels) }
    val dialog = AlertDialog.Builder(this).setTitle("Выбор сервера").setView(list)
        .setPositiveButton("Автоподбор…") { _, _ -> showAutoselect() }
        .setNeutralButton("Обновить") { _, _ -> lifecycleScope.launch { fetchAllServersSuspend(); ServerPickerRefresh(this@showServerPickerDialog, view).run() } }
        .setNegativeButton("Закрыть", null).show()
    list.setOnItemClickListener { _, _, i, _ ->
        val item = items[i]
        if (item.isHeader) return@setOnItemClickListener
        dialog.dismiss()
        // Choosing auto also clears the stored uid, so serverLabel shows auto-select on later
        // starts.
        val auto = item.uid == "auto"
        PrefsManager.autoSelectServer = auto
        PrefsManager.selectedServerUid = if (auto) "" else item.uid.orEmpty()
        view.text = serverLabel(item.label)
        // Choosing bunker without a VK token opens the sign-in instead of reconnecting. Any other
        // choice restarts a running or starting VPN so the new server takes effect.
        if (item.uid == "bunker" && PrefsManager.bunkerVkToken.isEmpty()) showVkOAuthDialog()
        else if (isConnected || isConnecting) reconnect()
    }
    // Pinging starts as soon as the dialog shows, using the same items, labels and list the dialog
    // uses.
    showServerPickerLoop(lifecycleScope, items, this, allServers, dialog, labels, list)
}

/**
 * Wraps ServerPingTask and passes it the row's index and its original label.
 */
internal suspend fun pingPickerItem(
    activity: MainActivity, host: String, port: Int, dialog: AlertDialog, labels: Array<String>, i: Int, item: PickerItem, listView: ListView,
) = ServerPingTask(activity, host, port, dialog, labels, i, item.label, listView).run()

private fun MainActivity.showAutoselect() {
    val hosts = getUserAutoselectHosts()
    // Until the user customises the auto-select set, every server starts checked; afterwards only
    // servers whose host:port is in the saved set.
    val checked = BooleanArray(allServers.size) { !PrefsManager.userAutoselectCustomized || "${allServers[it].host}:${allServers[it].port}" in hosts }
    showAutoselectDialog(this, allServers, checked, hosts)
}

/**
 * While connected (the health tick): a config older than the policy allows is refreshed, the policy standing in
 * for the repository's own interval; a refresh that commits nothing backs off.
 */
fun MainActivity.periodicConfigRefresh() {
    val now = System.currentTimeMillis()
    val acceptedAt = PrefsManager.configAcceptedAt
    // The decision also gets the time of the last refresh that committed nothing and whether the
    // service is fully connected.
    val decision = PeriodicConfigRefreshPolicy.decide(now, acceptedAt, PrefsManager.configPeriodicFailAt,
        MyVpnService.currentProgress() == ConnectionProgress.CONNECTED)
    if (decision != PeriodicConfigRefreshPolicy.Decision.RUN) return
    VpnLogger.i(PeriodicConfigRefreshPolicy.marker(decision, now, acceptedAt))
    (ConfigRepositoryProvider.get(this, hwid).refresh(force = true) as? ConfigLoadResult.Success)?.let { applyAcceptedConfig(it.accepted) }
    // An unchanged acceptance time means nothing was committed. Storing now as the failure time
    // lets decide back off on the next tick.
    if (PrefsManager.configAcceptedAt == acceptedAt) PrefsManager.configPeriodicFailAt = now
}

// ── my devices ──

fun MainActivity.showMyDevices() {
    // The progress dialog is handed to each result helper, which has to dismiss it.
    val progress = progressDialog("Загрузка устройств...")
    lifecycleScope.launch {
        try {
            val body = protectedApiGet("/api/apk/my-devices?device=$hwid")
            // protectedApiGet returns null when there is no answer, which shows the load-failure
            // toast.
            if (body == null) MyDevicesLoadFailedToast(progress, this@showMyDevices).run()
            else {
                // A body without "devices" counts as an empty list; a body that is not JSON throws
                // and reaches the error toast.
                val a = JSONObject(body).optJSONArray("devices") ?: JSONArray()
                MyDevicesLoadedUpdate(progress, (0 until a.length()).map { a.getJSONObject(it) }, this@showMyDevices).run()
            }
        } catch (e: Exception) {
            MyDevicesErrorToast(progress, this@showMyDevices, e).run()
        }
    }
}

fun MainActivity.showDevicesList(devices: List<JSONObject>) {
    val labels = devices.map { d ->
        buildString {
            // Falls back from name to model to "Без имени"; optString gives "" for a missing key,
            // so ifEmpty covers both cases.
            append(d.optString("name").ifEmpty { d.optString("model").ifEmpty { "Без имени" } })
            if (d.optBoolean("is_current")) append(" (это устройство)")
            append("\n%.1f ГБ".format(d.optDouble("used_gb", 0.0)))
            // A limit of 0 or a missing limit means no limit: used_gb 3.456 with limit_gb 10 shows
            // "3.5 ГБ из 10 ГБ", with no limit just "3.5 ГБ".
            d.optDouble("limit_gb", 0.0).takeIf { it > 0 }?.let { append(" из %.0f ГБ".format(it)) }
            if (d.optBoolean("blocked")) append(" · заблокировано")
        }
    }.toTypedArray()
    AlertDialog.Builder(this).setTitle("Мои устройства").setItems(labels) { _, i -> showDeviceActions(devices[i]) }
        .setNegativeButton("Закрыть", null).show()
}

private fun MainActivity.showDeviceActions(d: JSONObject) {
    val id = d.optInt("device_id")
    val blocked = d.optBoolean("blocked")
    // The current device gets no block action; for the others, a third action toggles the stored
    // blocked state.
    val actions = listOf("Переименовать", "Лимит трафика") + if (d.optBoolean("is_current")) emptyList() else listOf(if (blocked) "Разблокировать" else "Заблокировать")
    AlertDialog.Builder(this).setTitle(d.optString("name")).setItems(actions.toTypedArray()) { _, w ->
        when (w) {
            // Rows are indexed 0 rename, 1 limit, and anything further is the block toggle, which
            // sends the opposite of the current state.
            0 -> askText("Новое имя", d.optString("name"), false) { lifecycleScope.launch { renameDeviceRequest(id, it) } }
            1 -> askLimit(id)
            else -> lifecycleScope.launch { BlockDeviceCoroutine(this@showDeviceActions, id, !blocked).run() }
        }
    }.show()
}

private fun MainActivity.askLimit(id: Int) =
    askText("Лимит трафика, ГБ (0 — без лимита)", "", true) { s -> setDeviceLimit(id, s.replace(',', '.').toFloatOrNull() ?: 0f) }

/** POST /api/apk/device-limit; the status, or null without an answer. */
private suspend fun MainActivity.postDeviceLimit(id: Int, gb: Float): Int? = withContext(Dispatchers.IO) {
    val body = JSONObject().put("device", hwid).put("device_id", id).put("limit_gb", gb.toDouble()).toString().toByteArray()
    // The predicate lets 4xx codes through as a returned status, so callers can tell a refusal
    // apart from no answer.
    TenantApi.client(this@postDeviceLimit).post("/api/apk/device-limit", hwid, body, "application/json") { it.code in 200..499 }?.code
}

fun MainActivity.setDeviceLimit(id: Int, gb: Float) {
    lifecycleScope.launch {
        // Only exactly 200 counts as success; any other status, or null, gives the failure toast.
        try { setDeviceLimitResultToast(postDeviceLimit(id, gb) == 200, gb) } catch (e: Exception) { setDeviceLimitErrorToast(e) }
    }
}

// ── payment ──

fun MainActivity.showPaymentPanel() {
    val loading = progressDialog("Загрузка тарифов...")
    lifecycleScope.launch {
        // Any network failure becomes an empty list and gets the same toast as a server that
        // offers no tariffs.
        val tariffs = withContext(Dispatchers.IO) { runCatching { NeonNet.tariffs() }.getOrDefault(emptyList()) }
        (if (tariffs.isEmpty()) PaymentPanelTariffsFailedToast(loading, this@showPaymentPanel)
        else PaymentPanelTariffsLoaded(loading, this@showPaymentPanel, tariffs)).run()
    }
}

/** The tariffs; a pick creates the order (POST /api/apk/payment) and opens its checkout, checked again in onResume. */
fun MainActivity.buildPaymentDialog(tariffs: List<TenantTariff>) {
    // A tariff titled "Месяц" at 199 with no badge shows as "Месяц — 199 ₽".
    val labels = tariffs.map { t -> "${t.title} — ${t.price} ₽" + if (t.badge.isNotEmpty()) " · ${t.badge}" else "" }.toTypedArray()
    AlertDialog.Builder(this).setTitle("Оплата").setItems(labels) { _, i ->
        lifecycleScope.launch {
            val body = JSONObject().put("device", hwid).put("tariff_id", tariffs[i].id).toString().toByteArray()
            // No answer, a non-JSON body or any exception gives a null j and so the failure toast.
            val j = runCatching { protectedApiPost("/api/apk/payment", body)?.let { JSONObject(it.bodyText()) } }.getOrNull()
            val url = j?.optString("checkout_url").orEmpty()
            if (url.isEmpty()) return@launch toast("Не удалось создать платёж")
            // The order id is kept so the order can be checked when the user returns from
            // checkout; it is "" if the answer had none.
            pendingOrderId = j?.optString("order_id")
            openUrl(AndroidProtectedApiTransport.overrideUrl(url))
        }
    }.setNegativeButton("Закрыть", null).show()
}

// ── logs and support tickets ──

private fun Context.pendingTicketFile() = File(filesDir, "pending_ticket.json")
private fun Context.pendingScreenshotFile() = File(filesDir, "pending_ticket.jpg")

/**
 * A fixed prefix plus 32 random hex characters makes it unlikely that the boundary appears inside
 * the body.
 */
fun MainActivity.supportMultipartBoundary(): String = "----HermesForm" + UUID.randomUUID().toString().replace("-", "")

/**
 * Wrapped in runOnUiThread so IO-side code, such as log progress, can call it directly.
 */
fun MainActivity.logAppend(line: String) = runOnUiThread {
    findViewById<TextView>(R.id.logOutput)?.apply { visibility = View.VISIBLE; append(line + "\n") }
}

fun MainActivity.appendDeviceIdToResult() = logAppend("ID устройства: $hwid")

/** Device facts, then the app log, hev.log and the last-stop snapshot (each up to its last MiB). */
suspend fun MainActivity.collectLogs(onProgress: ((Int, String) -> Unit)?): String = withContext(Dispatchers.IO) {
    val out = StringBuilder("=== ${deviceInfo()} ===\n")
    // Progress runs 10, then 30, 55 and 80 as each of the three files is done.
    onProgress?.invoke(10, "Устройство: ${Build.MANUFACTURER} ${Build.MODEL}")
    val parts = listOf("Журнал приложения" to "vpnr_debug.log", "hev.log" to "hev.log", "Последнее отключение" to LastDisconnectDiagnostics.FILE_NAME)
    parts.forEachIndexed { i, (label, name) ->
        val f = File(cacheDir, name)
        if (f.isFile) f.inputStream().use { s ->
            s.skip(maxOf(0L, f.length() - 1_048_576))
            out.append("\n=== $label ===\n").append(s.readBytes().toString(Charsets.UTF_8))
        }
        // Progress is reported even for an absent file, so the bar still advances.
        onProgress?.invoke(30 + i * 25, label)
    }
    out.toString()
}

/** Newest first, at most 20: {ok, time, via, detail, kind}, as Neon's history reads it too. */
fun MainActivity.addLogSendRecord(ok: Boolean, route: String, detail: String, kind: String = "logs") {
    // An empty or unparsable history starts a fresh array instead of failing.
    val old = runCatching { JSONArray(PrefsManager.logSendHistory) }.getOrDefault(JSONArray())
    val arr = JSONArray().put(JSONObject().put("ok", ok).put("time", SimpleDateFormat("dd.MM HH:mm", Locale.US).format(Date()))
        .put("via", route).put("detail", detail).put("kind", kind))
    // The new record plus at most 19 old ones keeps the list at 20 entries, oldest dropped first.
    for (i in 0 until minOf(old.length(), 19)) arr.put(old.get(i))
    PrefsManager.logSendHistory = arr.toString()
}

/**
 * A row reads "✓ <time> логи: <detail>", and any kind other than "logs" is shown as "обращение";
 * broken JSON gives "".
 */
fun MainActivity.getLogSendHistoryText(): String = runCatching {
    val a = JSONArray(PrefsManager.logSendHistory)
    (0 until a.length()).joinToString("\n") { i ->
        a.getJSONObject(i).run {
            "${if (optBoolean("ok")) "✓" else "✗"} ${optString("time")} ${if (optString("kind") == "logs") "логи" else "обращение"}: ${optString("detail")}"
        }
    }
}.getOrDefault("")

fun MainActivity.sendLogsOnly(silent: Boolean) {
    // compareAndSet claims the flag atomically. If it is already held, a silent call returns
    // quietly and a visible one shows a toast.
    if (!MainActivity.logSendInFlight.compareAndSet(false, true)) {
        if (!silent) toast("Логи уже отправляются")
        return
    }
    // The UI reset and the dimmed fix button apply only to visible sends; the flag stays held
    // while sendLogsOnlyCoroutine runs on Dispatchers.IO.
    if (!silent) {
        findViewById<TextView>(R.id.logOutput)?.text = ""
        findViewById<TextView>(R.id.logsButton)?.text = "Отправка..."
        logProgressBar?.progress = 0
        logInputLayout?.visibility = View.VISIBLE
        fixButton?.isEnabled = false
        fixButton?.alpha = 0.5f
    }
    lifecycleScope.launch(Dispatchers.IO) { sendLogsOnlyCoroutine(silent) }
}

private suspend fun MainActivity.postTicket(message: String, deviceInfo: String, logs: String?, image: ByteArray?): Boolean {
    val p = TenantSupportPayload(message, deviceInfo, logs, image, appVersion(), packageName).toMultipart(supportMultipartBoundary())
    // Only the success flag of twoStageSend is used here; the route is dropped.
    return twoStageSend("/api/apk/support-ticket", p.body, p.contentType).first
}

/** Multipart ticket; a failed one with a screenshot is tried once without it, then saved for a later retry. */
fun MainActivity.sendSupportTicket(message: String, image: ByteArray?, attachLogs: Boolean) {
    lifecycleScope.launch {
        // Logs are collected and capped by LogUploadPayload.bound before anything is posted.
        val logs = if (attachLogs) LogUploadPayload.bound(collectLogs(null)) else null
        var sent = postTicket(message, deviceInfo(), logs, image)
        // The lean retry happens only when the first send failed and carried an image; a text-only
        // failure is not resent.
        val lean = !sent && image != null
        if (lean) sent = postTicket(message, deviceInfo(), logs, null)
        // A reason string is passed only on failure; showSupportTicketResult receives everything
        // needed to save the ticket for later.
        showSupportTicketResult(sent, lean, image, attachLogs, message, if (sent) "" else "all routes failed")
    }
}

fun MainActivity.savePendingTicket(message: String, image: ByteArray?, includeLogs: Boolean) {
    runCatching {
        pendingTicketFile().writeText(JSONObject().put("message", message).put("device_info", deviceInfo()).put("include_logs", includeLogs).toString())
        // Deleting the screenshot when there is no image keeps a stale one from an older ticket
        // from being attached on retry.
        pendingScreenshotFile().let { if (image != null) it.writeBytes(image) else it.delete() }
    }.onFailure { VpnLogger.w("savePendingTicket: ${it.javaClass.simpleName}") }
}

fun MainActivity.retrySendPendingTicket() {
    val file = pendingTicketFile()
    // No ticket file means nothing to do, and a held flag means another retry is already running.
    if (!file.isFile || !MainActivity.ticketRetryInFlight.compareAndSet(false, true)) return
    lifecycleScope.launch {
        // Unreadable JSON yields null message and device info, which are passed on as null.
        val j = runCatching { JSONObject(file.readText()) }.getOrNull()
        val shot = pendingScreenshotFile()
        // Logs are collected again at retry time rather than reused from the first attempt; ""
        // when the ticket did not ask for them.
        val logs = if (j?.optBoolean("include_logs") == true) LogUploadPayload.bound(collectLogs(null)) else ""
        RetrySendPendingTicketTask(j?.optString("message"), j?.optString("device_info"), logs, shot.takeIf { it.isFile }?.readBytes(),
            this@retrySendPendingTicket, file, shot)()
    }.invokeOnCompletion { MainActivity.ticketRetryInFlight.set(false) }
}

internal fun retrySendPendingTicketSuccess(activity: MainActivity) = activity.retryTicketToast()

fun MainActivity.retrySendPendingLogs() {
    val body = PrefsManager.pendingLogBody
    // Shares logSendInFlight with sendLogsOnly, so a deferred resend and a manual send never
    // overlap.
    if (body.isEmpty() || !MainActivity.logSendInFlight.compareAndSet(false, true)) return
    lifecycleScope.launch {
        val (ok, route) = twoStageSend("/api/apk/logs", body.toByteArray(), null, true)
        // On failure the body stays in PrefsManager for the next start, and no history record is
        // written.
        if (ok) {
            PrefsManager.pendingLogBody = ""
            addLogSendRecord(true, route, "$route (отложенные)")
        }
    }.invokeOnCompletion { MainActivity.logSendInFlight.set(false) }
}

// ── friends ──

/** Shares the APK download link of /api/apk/invite. */
fun MainActivity.shareApkViaIntent() {
    lifecycleScope.launch {
        // A failed request or a missing apkUrl both show the unavailable toast.
        val url = withContext(Dispatchers.IO) { runCatching { NeonNet.invite(hwid) }.getOrNull() }?.apkUrl.orEmpty()
        if (url.isEmpty()) toast("Ссылка на APK недоступна") else shareText("${AppBrand.name(this@shareApkViaIntent)}: $url", "Отправить APK")
    }
}

/** The owner's friend token (ref_code of /api/apk/invite): null when the server fails, "" when it gave none. */
private suspend fun MainActivity.fetchFriendToken(): String? = withContext(Dispatchers.IO) {
    val r = TenantApi.client(this@fetchFriendToken).get("/api/apk/invite?device=$hwid", hwid) { it.code in 200..499 }
    // Any status other than 200, or no response, gives null. A 200 without ref_code gives "", and
    // a non-JSON 200 body throws to the caller.
    if (r?.code != 200) null else JSONObject(r.bodyText()).optString("ref_code")
}

/** A friend scans or opens it in the app (TenantQr), which activates the friend's device. */
private fun friendLink(token: String) = "hermes://friend/$token"

fun MainActivity.sendFriendLink() {
    lifecycleScope.launch {
        try {
            // The three cases are server failure, empty token and a usable link; the catch below
            // handles a malformed answer.
            when (val t = fetchFriendToken()) {
                null -> SendFriendLinkServerErrorToast(this@sendFriendLink)
                "" -> SendFriendLinkTokenErrorToast(this@sendFriendLink)
                else -> SendFriendLinkShare(this@sendFriendLink, friendLink(t))()
            }
        } catch (e: Exception) {
            SendFriendLinkErrorToast(this@sendFriendLink, e)
        }
    }
}

fun MainActivity.showFriendLinkQr() {
    val image = ImageView(this)
    val label = TextView(this).apply { text = "Загрузка..."; gravity = Gravity.CENTER }
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 32, 32, 0)
        // The QR image is 240 dp tall, converted with the screen density; the padding above is in
        // raw pixels.
        addView(image, LinearLayout.LayoutParams(MATCH_PARENT, (resources.displayMetrics.density * 240).toInt()))
        addView(label)
    }
    // The dialog shows at once with "Загрузка..." and is filled in when the token arrives.
    val dialog = AlertDialog.Builder(this).setTitle("Подключить устройство друга").setView(box).setNegativeButton("Закрыть", null).show()
    lifecycleScope.launch {
        try {
            when (val t = fetchFriendToken()) {
                null -> FriendLinkQrServerErrorUpdate(label).run()
                "" -> showTokenError(label)
                else -> showFriendQr(tvQrBitmap(friendLink(t)), image, label, this@showFriendLinkQr, t, dialog)
            }
        } catch (e: Exception) {
            FriendLinkQrErrorUpdate(label, e).run()
        }
    }
}

/** Polls /api/apk/friend-pending every 3 s while the QR dialog shows; a new friend device opens its setup. */
@Suppress("UNUSED_PARAMETER")
fun MainActivity.startFriendActivationPolling(token: String, dialog: AlertDialog) {
    // Only one poll runnable exists at a time: the previous one is taken off handler before the
    // new one is stored.
    friendPollRunnable?.let(handler::removeCallbacks)
    // Each run checks dialog.isShowing, so once the dialog is closed no further poll is launched.
    val poll = Runnable { if (dialog.isShowing) lifecycleScope.launch { pollFriendActivation(dialog) } }
    friendPollRunnable = poll
    handler.post(poll)
}

/**
 * The hwid parameter, not the activity's field, is the device sent. The result is ignored and
 * failures are swallowed by runCatching.
 */
fun MainActivity.postDeviceModel(hwid: String, model: String) {
    lifecycleScope.launch {
        runCatching { protectedApiPost("/api/apk/device-model", JSONObject().put("device", hwid).put("model", model).toString().toByteArray()) }
    }
}

fun MainActivity.showFriendSetupDialog(friendDevId: Int) {
    // Integer input only; an empty field parses to null and is sent as 0, meaning no limit.
    val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "ГБ, 0 — без лимита" }
    AlertDialog.Builder(this).setTitle("Подключилось устройство друга").setMessage("Сколько трафика в месяц ему выделить?").setView(input)
        .setPositiveButton("Сохранить") { _, _ ->
            lifecycleScope.launch {
                try {
                    val code = postDeviceLimit(friendDevId, input.text.toString().toFloatOrNull() ?: 0f)
                    SaveFriendSetupToast(code, this@showFriendSetupDialog)()
                    // The pending friend is cleared only on 200, so after a failure the info
                    // button still opens this dialog.
                    if (code == 200) FriendPendingClearer(this@showFriendSetupDialog).run()
                } catch (e: Exception) {
                    SaveFriendSetupErrorToast(this@showFriendSetupDialog, e)()
                }
            }
        }.setNegativeButton("Позже", null).show()
}

fun MainActivity.showTrafficExhaustedDialog(devId: Int, name: String, total: Float) {
    AlertDialog.Builder(this).setTitle("Трафик друга закончился")
        .setMessage("Устройство «$name» израсходовало выделенные %.1f ГБ.".format(total))
        .setPositiveButton("Изменить лимит") { _, _ -> askLimit(devId) }
        .setNegativeButton("Не напоминать") { _, _ -> PrefsManager.dismissedFriendTrafficAlerts += devId.toString() }
        .setNeutralButton("Закрыть", null).show()
}

/** On start: a friend device waiting for its setup makes the info button blink; a friend out of traffic is reported once. */
private fun MainActivity.checkFriendDevices() {
    // An unlinked device skips both checks.
    if (!PrefsManager.isLinked) return
    lifecycleScope.launch {
        val pending = runCatching { protectedApiGet("/api/apk/friend-pending?device=$hwid") }.getOrNull()
        // device_id is pulled from the raw body with a regex, taking the first match. A failed
        // request, a null body or no match all clear the pending friend.
        val id = pending?.let { Regex("\"device_id\"\\s*:\\s*(\\d+)").find(it) }?.groupValues?.get(1)?.toIntOrNull()
        if (id != null) FriendPendingSetter(this@checkFriendDevices, id).run() else FriendPendingClearer(this@checkFriendDevices).run()
        // A second request for the device list; if it fails or has no array, the traffic check
        // stops here.
        val list = runCatching { protectedApiGet("/api/apk/my-devices?device=$hwid")?.let { JSONObject(it).optJSONArray("devices") } }.getOrNull() ?: return@launch
        // Picks the first friend device with a positive limit that it has reached or passed and
        // that was not dismissed; limit 5 with used 5.0 qualifies.
        val out = (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { d ->
            val limit = d.optDouble("limit_gb", 0.0)
            d.optBoolean("friend") && limit > 0 && d.optDouble("used_gb", 0.0) >= limit &&
                d.optInt("device_id").toString() !in PrefsManager.dismissedFriendTrafficAlerts
        } ?: return@launch
        FriendTrafficDialogCoroutine(this@checkFriendDevices, out.optInt("device_id"), out.optString("name"), out.optDouble("limit_gb").toFloat()).run()
    }
}

// ── Telegram proxy ──

/** POST /api/apk/tg-proxy/<op> with the device added: (status, body). */
private suspend fun MainActivity.tgProxy(op: String, body: JSONObject): Pair<Int, String> = withContext(Dispatchers.IO) {
    // put adds "device" to the caller's JSONObject itself. No response at all becomes an
    // IOException, which every caller catches.
    val r = TenantApi.client(this@tgProxy).post("/api/apk/tg-proxy/$op", hwid, body.put("device", hwid).toString().toByteArray(), "application/json") {
        it.code in 200..499
    } ?: throw IOException("нет ответа сервера")
    r.code to r.bodyText()
}

fun MainActivity.showTelegramProxy() {
    val loading = progressDialog("Прокси для Telegram...")
    lifecycleScope.launch {
        try {
            val (code, body) = tgProxy("status", JSONObject())
            // A non-200 status becomes an IOException, so one catch handles both HTTP and network
            // errors.
            if (code != 200) throw IOException("HTTP $code")
            handleTelegramProxyResult(loading, JSONObject(body).optBoolean("exists"), this@showTelegramProxy, body)
        } catch (e: Exception) {
            showTelegramProxyError(loading, this@showTelegramProxy, e)
        }
    }
}

fun MainActivity.showExistingProxyDialog(body: String) {
    // A malformed body yields an empty object: zeros in the text and an empty link, which openUrl
    // ignores.
    val j = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
    val link = j.optString("tg_link")
    AlertDialog.Builder(this).setTitle("Прокси для Telegram")
        .setMessage("Использовано %.0f из %.0f МБ\n\n%s".format(j.optDouble("used_mb", 0.0), j.optDouble("limit_mb", 0.0), link))
        .setPositiveButton("Открыть в Telegram") { _, _ -> openUrl(link) }
        .setNeutralButton("Удалить") { _, _ ->
            val loading = progressDialog("Удаление...")
            lifecycleScope.launch {
                try {
                    val (code, b) = tgProxy("delete", JSONObject())
                    deleteTgProxyResponseHandler(loading, code, b)
                } catch (e: Exception) {
                    deleteTgProxyErrorHandler(loading, e)
                }
            }
        }.setNegativeButton("Закрыть", null).show()
}

fun MainActivity.showCreateProxyDialog(mb: Float) {
    // Whole gigabytes, truncated: 1500 MB allows 1 GB, while 1000 MB gives 0 and the refusal
    // below.
    val maxGb = (mb / 1024).toInt()
    if (maxGb < 1) {
        AlertDialog.Builder(this).setTitle("Прокси для Telegram")
            .setMessage("Для прокси нужен хотя бы 1 ГБ свободного трафика (доступно %.0f МБ).".format(mb)).setPositiveButton("OK", null).show()
        return
    }
    askText("Прокси для Telegram: сколько ГБ выделить (до $maxGb)?", "1", true) { s ->
        val gb = (s.toFloatOrNull()?.toInt() ?: 1).coerceIn(1, maxGb)
        val loading = progressDialog("Создание прокси...")
        lifecycleScope.launch {
            try {
                val (code, b) = tgProxy("create", JSONObject().put("limit_gb", gb))
                createTgProxyResponseHandler(loading, code, b, gb)
            } catch (e: Exception) {
                createTgProxyErrorHandler(loading, e)
            }
        }
    }
}

fun MainActivity.showProxyCreatedDialog(tgLink: String, shareUrl: String, limitGb: Int) {
    AlertDialog.Builder(this).setTitle("Прокси создан").setMessage("Лимит: $limitGb ГБ\n\n$tgLink")
        .setPositiveButton("Открыть в Telegram") { _, _ -> openUrl(tgLink) }
        .setNeutralButton("Поделиться") { _, _ -> shareText(shareUrl.ifEmpty { tgLink }, "Поделиться прокси") }
        .setNegativeButton("Закрыть", null).show()
}

// ── update ──

fun MainActivity.isValidApk(file: File, version: Int): Boolean = UpdateCoordinator.validateInstallableApk(this, file, version).ok

/** A checked APK is staged as Neon and the background job stage it, announced, and offered here while the older UI shows. */
fun MainActivity.presentUpdateReady(version: Int, changelog: String, forced: Boolean, file: File) {
    // The update is stored and the notification posted before the UI check, so a headless or
    // finishing activity still keeps it for later.
    PrefsManager.pendingUpdateVersion = version
    PrefsManager.pendingUpdateChangelog = changelog
    PrefsManager.pendingUpdateApkPath = file.absolutePath
    PrefsManager.pendingUpdateForced = forced
    MyVpnService.postUpdateReadyNotification(applicationContext, version, changelog, file.absolutePath, forced)
    if (neonHeadless || isFinishing) return
    // A forced update cannot be cancelled and gets no "Позже" button.
    AlertDialog.Builder(this).setTitle("Доступно обновление: версия $version")
        .setMessage(changelog.ifBlank { "Новая версия готова к установке." }).setCancelable(!forced)
        .setPositiveButton("Установить") { _, _ -> lifecycleScope.launch { if (!installApk(file)) toast("Не удалось начать установку") } }
        .apply { if (!forced) setNegativeButton("Позже", null) }.show()
}

/** Hands the APK to PackageInstaller; UpdateInstallReceiver gets the outcome. */
suspend fun MainActivity.installApk(file: File): Boolean = withContext(Dispatchers.IO) {
    // Uses the downloaded version when it is positive, otherwise the stored pending one. A failure
    // is logged and returned as false.
    runCatching { UpdateInstaller.commit(applicationContext, file, downloadedUpdateVersion.takeIf { it > 0 } ?: PrefsManager.pendingUpdateVersion) }
        .onFailure { VpnLogger.w("installApk: ${it.javaClass.simpleName}") }.isSuccess
}

// ── web views: the native core's captcha and the VK sign-in for the bunker ──

private fun MainActivity.webDialog(title: String, url: String, setUp: (WebView, ProgressBar, AlertDialog) -> Unit, onCancel: () -> Unit) {
    val web = WebView(this)
    val loading = ProgressBar(this)
    val box = FrameLayout(this).apply {
        // The page takes 60% of the screen height, with the spinner centred over it.
        addView(web, FrameLayout.LayoutParams(MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.6).toInt()))
        addView(loading, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    }
    // Not cancelable, so only "Отмена" closes it and every close runs onCancel.
    val dialog = AlertDialog.Builder(this).setTitle(title).setView(box).setCancelable(false)
        .setNegativeButton("Отмена") { _, _ -> onCancel() }.show()
    web.settings.javaScriptEnabled = true
    // setUp runs before loadUrl, so the caller's clients are in place for the first page load.
    setUp(web, loading, dialog)
    web.loadUrl(url)
}

/** The core asks for a captcha: solved, its success_token goes back to the core; cancelled, the core is told. */
private fun MainActivity.showCaptcha(url: String) {
    // The only host allowed is the captcha URL's own host, lowercased.
    val hosts = setOfNotNull(Uri.parse(url).host?.lowercase())
    // A finishing activity or a URL that fails the check cancels at once, so the core is not left
    // waiting for an answer.
    if (isFinishing || !isAllowedHttpsWebUri(Uri.parse(url), hosts)) return Vpnr.cancelCaptcha()
    webDialog("Подтвердите, что вы не робот", url, { web, loading, dialog ->
        web.webChromeClient = CaptchaChromeClient(loading, this, hosts)
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
                val u = req?.url ?: return false
                // '#' becomes '?' so a token in the fragment parses as a query parameter:
                // ".../done#success_token=abc" yields "abc".
                val token = Uri.parse(u.toString().replace('#', '?')).getQueryParameter("success_token")
                if (!token.isNullOrEmpty()) {
                    dialog.dismiss()
                    Vpnr.submitCaptchaResult(token)
                    return true
                }
                // Returning true stops WebView from loading a navigation outside the allowed
                // hosts; allowed ones load normally.
                return !isAllowedHttpsWebUri(u, hosts)
            }
        }
    }) { Vpnr.cancelCaptcha() }
}

/** VK sign-in for the bunker's token (PrefsManager.bunkerVkToken). */
private fun MainActivity.showVkOAuthDialog() {
    // The dialog exists only once webDialog has built it, so the reference, filled in inside
    // setUp, is what lets the client reach it.
    val ref = Ref.ObjectRef<android.app.Dialog?>()
    webDialog("Вход через VK", VK_OAUTH_URL, { web, _, dialog ->
        ref.element = dialog
        // On success the token is stored and a toast shown. Cancelling does nothing, so the token
        // stays empty while bunker remains the chosen server.
        web.webViewClient = VkOAuthWebViewClient(VK_OAUTH_REDIRECT, ref, { PrefsManager.bunkerVkToken = it; toast("VK подключён") }, this,
            setOf("oauth.vk.com", "id.vk.com", "login.vk.com", "vk.com"))
    }) {}
}
