package com.soltanex

import android.app.Activity
import android.app.Application
import android.app.Service
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import com.soltanex.neon.NeonNet
import com.soltanex.neon.NeonWidget
import java.io.DataInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start command (README): runs the app under Robolectric with the stand-in API server, from the
 * launcher activity or another entry, prints the screen's text (clickable items in [brackets]) and
 * writes a PNG of it. Settings, all optional (-Dstart.<name>=...):
 *   reset=false           keep the stand-in server's state (by default it is reset to its seed first)
 *   seed=fail.paths=/api/apk/logs;k=v  key=value lines laid over the seed for this run (';' between lines)
 *   tenant=hermes         pin a tenant first (otherwise a first run shows the picker)
 *   code=K7X2AB           link the device with a seeded account's code first (needs tenant)
 *   prefs=auto_select_server=false,selected_server_uid=x  prefs an earlier session left (needs tenant)
 *   consent=true          VPN consent given earlier (otherwise Robolectric's VpnService.prepare asks for it)
 *   activity=.neon.TvActivity  another entry: an activity, service or receiver of the app (none: no entry)
 *   action=com.soltanex.NEON_CONNECT  data=hermes://...  extras=neon_demo=connected,check_force=true
 *   click=Друзья,Оплата   click items by their text, one after another, printing each screen and its toast (type:K7X2AB
 *                         types into the first text field)
 *   tile=2                then click the Quick Settings tile (VpnTileService) that many times, printing the tile
 *   widget=show           then show the home-screen widget (NeonWidget; widget.png); widget=Подключить,Отключить
 *                         also clicks its items by text, printing the widget after each
 *   qualifiers=w360dp-h760dp  wait=4000 (ms of real time per step)  out=target/start (screen.txt, screen.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MyVpnServiceTest.ShadowTunBuilder::class])
class StartApp {
    private fun p(name: String) = System.getProperty("start.$name")?.takeIf { it.isNotEmpty() }

    @Test
    fun start() {
        RuntimeEnvironment.setQualifiers(p("qualifiers") ?: "w360dp-h760dp")
        if (p("reset") != "false") AppRun.resetServer(p("seed")?.replace(';', '\n').orEmpty())
        val run = AppRun(p("wait")?.toLong() ?: 4000)
        // A TV as the app asks for one (Robolectric's UI mode service does not follow the qualifier).
        if ("television" in (p("qualifiers") ?: "")) shadowOf(run.app.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        p("tenant")?.let { TenantManager.pin(run.app, Tenant.resolve(it)); PrefsManager.init(run.app) }
        p("prefs")?.let { all ->
            val prefs = run.app.getSharedPreferences(PrefsManager.storageName(run.app), 0).edit()
            all.split(',').map { it.split('=', limit = 2) }
                .forEach { (k, v) -> if (v == "true" || v == "false") prefs.putBoolean(k, v.toBoolean()) else prefs.putString(k, v) }
            prefs.commit()
        }
        val log = StringBuilder()
        if (p("consent") == "true") ShadowVpnService.setPrepareResult(null)
        p("code")?.let { log.append("link code $it: ${TenantManager.exchangeLinkCode(run.app, it).label}\n") }
        val intent = p("activity")?.let { Intent().setClassName(run.app, if (it.startsWith(".")) "com.soltanex$it" else it) }
            ?: run.app.packageManager.getLaunchIntentForPackage(run.app.packageName)!!
        p("action")?.let { intent.action = it }
        p("data")?.let { intent.data = Uri.parse(it) }
        p("extras")?.split(',')?.forEach {
            val (k, v) = it.split('=', limit = 2)
            if (v == "true" || v == "false") intent.putExtra(k, v.toBoolean()) else intent.putExtra(k, v)
        }
        var toasts = 0
        fun show(step: String) {
            log.append("=== $step: ${run.top?.javaClass?.simpleName}\n")
            run.screen().forEach { log.append(it).append('\n') }
            if (ShadowToast.shownToastCount() > toasts) log.append("(toast: ${ShadowToast.getTextOfLatestToast()})\n")
            toasts = ShadowToast.shownToastCount()
            run.outside.forEach { log.append("(handed outside the app: ${it.action} ${it.dataString ?: it.extras?.keySet()})\n") }
            run.outside.clear()
            if (ShadowToast.shownToastCount() > toasts) log.append("(toast: ${ShadowToast.getTextOfLatestToast()})\n")
            toasts = ShadowToast.shownToastCount()
        }
        if (p("activity") != "none") run.start(intent).also { show("start") }
        p("click")?.split(',')?.forEach {
            val typed = it.startsWith("type:")
            if (typed) run.type(it.removePrefix("type:")) else run.click(it)
            show("after ${if (typed) "typing" else "clicking"} \"$it\"")
        }
        repeat(p("tile")?.toInt() ?: 0) { run.clickTile(); show("after tile click ${it + 1}"); log.append("tile: ${run.tile()}\n") }
        val out = File(p("out") ?: "target/start").apply { mkdirs() }
        p("widget")?.split(',')?.let { clicks ->
            log.append("=== widget: ${run.widgetText()}\n")
            clicks.filter { it != "show" }.forEach {
                run.clickWidget(it)
                show("after clicking \"$it\" on the widget")
                log.append("=== widget: ${run.widgetText()}\n")
            }
            run.png(run.widget(), File(out, "widget.png"))
        }
        run.png(File(out, "screen.png"))
        File(out, "screen.txt").writeText(log.toString())
        println(log)
    }
}

/**
 * Drives the app as Android would: the runner has already made the manifest's Application; the
 * activities and services the app starts are created in turn, a finished activity is destroyed and
 * the one below resumed. Each step lets real time pass for the app's IO threads while the main
 * looper's clock advances.
 */
class AppRun(private val waitMs: Long = 2500) {
    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<Shown>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** Intents no component of the app answers (browser, share sheet): Android hands them to other apps. */
    val outside = mutableListOf<Intent>()
    val top: Activity? get() = stack.lastOrNull()?.c?.get()

    init {
        // A test that failed midway leaves its services running, and their state is static.
        last?.close()
        last = this
        network(app)
        // Frames come every 16 ms of the looper's clock, as on a device, so endless animations
        // (the ring, the glow) do not keep the looper busy forever.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Compose's main-thread dispatcher is static: a dispatch it had posted before the last test's
        // looper was reset never runs, and it would wait for that one forever.
        (AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher).let { d ->
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")
                .forEach { AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(d, false) }
        }
        // NeonNet keeps the first context it is given, and statics outlive one Robolectric application.
        NeonNet::class.java.getDeclaredField("ctxRef").apply { isAccessible = true }.set(NeonNet, null)
        NeonNet.initCtx(app)
        newConfigRepository()
        // The view model factory is a static singleton holding the first test's Application.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    private class Shown(val c: ActivityController<out Activity>) {
        var resumed = true
        var stopped = false
        fun pause() { if (resumed) c.pause(); resumed = false }
        fun stop() { pause(); if (!stopped) c.stop(); stopped = true }
        fun resume() { if (stopped) c.restart(); stopped = false; if (!resumed) c.resume(); resumed = true }
    }

    fun start(intent: Intent): AppRun = apply { hand(intent); settle() }

    @Suppress("UNCHECKED_CAST")
    private fun hand(intent: Intent) {
        val name = (intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.let { ComponentName(it.packageName, it.name) })?.className
        val cls = name?.let { runCatching { Class.forName(it) }.getOrNull() }
        when {
            cls == null -> outside += intent
            Activity::class.java.isAssignableFrom(cls) -> {
                val below = stack.lastOrNull()?.apply { pause() }
                val c = Robolectric.buildActivity(cls as Class<Activity>, intent).create()
                if (c.get().isFinishing) { c.destroy(); below?.resume(); return }
                c.start().postCreate(null).resume().visible()
                below?.stop()
                stack += Shown(c)
            }
            Service::class.java.isAssignableFrom(cls) -> {
                // A service that stopped itself is gone: the next start creates a new one, as on Android.
                dropStoppedServices()
                services.getOrPut(name) { Robolectric.buildService(cls as Class<Service>, intent).create() }
                    .withIntent(intent).startCommand(0, ++startId)
            }
            else -> (cls.getDeclaredConstructor().newInstance() as android.content.BroadcastReceiver).onReceive(app, intent)
        }
    }

    /** Lets [ms] of real time pass, handing on whatever the app starts and closing what it finishes. */
    fun settle(ms: Long = waitMs): AppRun = apply {
        val end = System.currentTimeMillis() + ms
        val sa = shadowOf(app)
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            while (true) hand(sa.nextStartedActivity ?: sa.nextStartedService ?: break)
            stack.filter { it.c.get().isFinishing }.forEach { it.stop(); it.c.destroy(); stack -= it }
            stack.lastOrNull()?.resume()
            dropStoppedServices()
            Thread.sleep(40)
        } while (System.currentTimeMillis() < end)
    }

    private fun dropStoppedServices() {
        services.entries.removeIf { (_, s) -> shadowOf(s.get()).isStoppedBySelf.also { if (it) s.destroy() } }
    }

    /** The window roots a user sees: the top activity's and any dialog, not the activities below. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val all = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<View>
        val below = stack.dropLast(1).map { it.c.get().window.decorView }
        return all.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE && it !in below }
    }

    private fun label(n: SemanticsNode): String = n.config.run {
        (getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text) +
            getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filter { it.isNotBlank() }.distinct().joinToString(" ")
    }

    /** Every text on screen with its click action (null if it has none), in window and tree order. */
    private fun items(): List<Pair<String, (() -> Unit)?>> {
        val out = mutableListOf<Pair<String, (() -> Unit)?>>()
        fun add(text: String, click: (() -> Unit)?) { if (text.isNotBlank()) out += text to click }
        fun node(n: SemanticsNode) {
            add(label(n), n.config.getOrNull(SemanticsActions.OnClick)?.action?.let { a -> { a() } })
            n.children.forEach(::node)
        }
        fun view(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is ViewRootForTest) node(v.semanticsOwner.rootSemanticsNode)
            else if (v is TextView) add(v.text.toString(), if (v.isClickable) ({ v.performClick() }) else null)
            if (v is ViewGroup) for (i in 0 until v.childCount) view(v.getChildAt(i))
        }
        roots().forEach(::view)
        return out
    }

    fun screen(): List<String> = items().map { (t, click) -> if (click != null) "[$t]" else t }

    fun text(): String = screen().joinToString("\n")

    /** Settles until [done], for at most [maxMs] of real time. */
    fun settleUntil(maxMs: Long, done: () -> Boolean): AppRun = apply {
        val end = System.currentTimeMillis() + maxMs
        while (!done() && System.currentTimeMillis() < end) settle(200)
    }

    /** Settles until all [texts] are on screen, for at most [ms] of real time; returns the screen's text. */
    fun await(vararg texts: String, ms: Long = 20_000): String =
        settleUntil(ms) { text().let { screen -> texts.all(screen::contains) } }.text()

    /** Clicks the first clickable item whose text is [text], else the first that contains it (once it shows). */
    fun click(text: String): AppRun = apply {
        await(text)
        val clickable = items().filter { it.second != null }
        val hit = clickable.firstOrNull { it.first == text } ?: clickable.firstOrNull { text in it.first }
            ?: error("nothing to click with \"$text\" on screen:\n${text()}")
        hit.second!!()
        settle()
    }

    /** Types into the first text field on screen. */
    fun type(value: String): AppRun = apply {
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.SetText) != null) n else n.children.firstNotNullOfOrNull(::find)
        fun find(v: View): SemanticsNode? = (v as? ViewRootForTest)?.let { find(it.semanticsOwner.rootSemanticsNode) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        roots().firstNotNullOf { find(it) }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle(500)
    }

    private val tileService by lazy { Robolectric.buildService(VpnTileService::class.java).create().get() }

    /** Clicks the Quick Settings tile as System UI does, then lets the app act on it. */
    fun clickTile(): AppRun = apply { tileService.onClick(); settle() }

    /** The tile as the shade shows it (System UI listens again whenever the shade opens): "label · subtitle · on|off". */
    fun tile(): String = tileService.apply { onStartListening() }.qsTile
        .run { "$label · $subtitle · ${if (state == Tile.STATE_ACTIVE) "on" else "off"}" }

    /** The home-screen widget as a launcher hosts it: NeonWidget composed by Glance into RemoteViews (250x110 dp), applied. */
    @OptIn(ExperimentalGlanceApi::class)
    fun widget(): View {
        val views = runBlocking { NeonWidget().compose(app, size = DpSize(250.dp, 110.dp)) }
        val px = app.resources.displayMetrics.density
        fun exactly(dp: Int) = View.MeasureSpec.makeMeasureSpec((dp * px).toInt(), View.MeasureSpec.EXACTLY)
        return views.apply(app, FrameLayout(app)).apply { measure(exactly(250), exactly(110)); layout(0, 0, measuredWidth, measuredHeight) }
    }

    private fun texts(v: View): List<TextView> =
        if (v is TextView) listOf(v) else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { texts((v as ViewGroup).getChildAt(it)) }

    fun widgetText(): String = texts(widget()).joinToString(" | ") { it.text }

    /** Taps the widget where [text] shows (its clickable area: a PendingIntent, as the launcher fires it). */
    fun clickWidget(text: String): AppRun = apply {
        var v: View? = texts(widget()).firstOrNull { it.text.toString() == text } ?: error("no \"$text\" on the widget: ${widgetText()}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        settle()
    }

    /** Draws [view] into [file]. */
    fun png(view: View, file: File) {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Draws the top activity's window, with any dialog centred over it, into [file]. */
    fun png(file: File) {
        val decor = top?.window?.decorView ?: return
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        roots().forEach {
            canvas.save()
            canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
            it.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Stops what this run started: its activities and services, until the VPN is off. */
    fun close() {
        if (MyVpnService.isRunning()) hand(Intent(app, MyVpnService::class.java).setAction(MyVpnService.ACTION_STOP_VPN)
            .putExtra("user_stop", true).putExtra("stop_source", "tile"))
        stack.asReversed().forEach { runCatching { it.stop(); it.c.destroy() } }
        services.values.forEach { runCatching { it.destroy() } }
        stack.clear(); services.clear()
        val end = System.currentTimeMillis() + 5_000
        while (MyVpnService.isRunning() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    companion object {
        private var last: AppRun? = null

        /** A SOCKS5 listener as the upstream's: answers the greeting (no auth) and the CONNECT, then [after] has each connection. */
        fun socksListener(server: ServerSocket, after: (Socket, DataInputStream) -> Unit): ServerSocket = server.also {
            Thread {
                while (true) {
                    val s = runCatching { server.accept() }.getOrNull() ?: break
                    runCatching {
                        s.use {
                            val inp = DataInputStream(s.getInputStream())
                            inp.read()
                            inp.readFully(ByteArray(inp.read())) // greeting: version, methods
                            s.getOutputStream().write(byteArrayOf(5, 0)) // no auth
                            inp.readFully(ByteArray(4)) // CONNECT, domain
                            inp.readFully(ByteArray(inp.read() + 2)) // host, port
                            s.getOutputStream().write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
                            after(s, inp)
                        }
                    }
                }
            }.apply { isDaemon = true; start() }
        }

        /** The phone's network as Android reports it (Robolectric's has no capabilities): [transport] with internet. */
        fun network(app: Context, transport: Int = NetworkCapabilities.TRANSPORT_WIFI, net: Network? = null): Network {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            return (net ?: cm.activeNetwork!!).also {
                shadowOf(cm).setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance().apply {
                    shadowOf(this).addTransportType(transport)
                    shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                })
            }
        }

        /** The config repository is one a process: a new process starts with none published. */
        fun newConfigRepository() =
            ConfigRepositoryProvider::class.java.getDeclaredField("repository").apply { isAccessible = true }.set(ConfigRepositoryProvider, null)

        /** Restores the stand-in server's seed (POST /stub/reset), with [overrides] (key=value lines) for this run. */
        fun resetServer(overrides: String = "") {
            val c = URL(BuildConfig.API_OVERRIDE + "/stub/reset").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(overrides.toByteArray()) }
            check(c.responseCode == 200)
        }
    }
}
