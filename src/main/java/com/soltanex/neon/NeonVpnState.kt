/*
 * Feeds the VPN screen's Compose state from a polling loop. run() either plays a fixed demo scene
 * or, every 900 ms, reads service status, progress and the user's preference, derives the ring
 * through NeonConnectionStatus and fills the display texts. While the ring is On, it keeps a start
 * time and diffs TProxyService byte counters into speed and session totals. Any other ring state
 * resets them. beginSwitch and connectRequestedAt are set from outside and hold the ring toward
 * Connecting for a bounded time.
 */
package com.soltanex.neon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.soltanex.ConnectionProgress
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.PrefsManager
import hev.htproxy.TProxyService
import java.util.Locale
import kotlinx.coroutines.delay

class NeonVpnState(private val demo: String?) {

    var ring by mutableStateOf(VpnRingState.Off); private set
    var downText by mutableStateOf("0 Б/с"); private set
    var upText by mutableStateOf("0 Б/с"); private set
    var sessionText by mutableStateOf(""); private set
    var timerText by mutableStateOf("00:00:00"); private set
    var progressText by mutableStateOf("Подключаемся…"); private set
    var serverText by mutableStateOf("Автовыбор"); private set

    /**
     * Wall-clock time of a connect click, or 0 when none is pending. It counts as pending for 30 s
     * and is cleared by a connect end reported at or after it, or once the ring is On.
     */
    var connectRequestedAt by mutableStateOf(0L)

    var switching by mutableStateOf(false)
        private set
    /**
     * The currentTimeMillis value from the last beginSwitch, read only while switching is true.
     */
    private var switchStartedAt = 0L

    fun beginSwitch() {
        switching = true
        switchStartedAt = System.currentTimeMillis()
    }

    fun isDemo(): Boolean = demo != null

    private var startAt = 0L
    private var lastRx = 0L
    private var lastTx = 0L
    private var sessionBytes = 0L

    /**
     * Never returns normally; it ends only when the calling coroutine is cancelled at a delay.
     */
    suspend fun run() {
        if (demo != null) {
            when (demo) {
                "connected" -> {
                    ring = VpnRingState.On; downText = "84.2 МБ/с"; upText = "12.1 МБ/с"; sessionText = "За сессию: 1.9 ГБ"
                    // The demo timer starts at 767 s, shown as 00:12:47.
                    var t = 767L
                    while (true) { timerText = fmtTimer(t * 1000); t++; delay(1000) }
                }
                "connecting" -> { ring = VpnRingState.Connecting; while (true) delay(3_600_000L) }
                else -> { ring = VpnRingState.Off; while (true) delay(3_600_000L) }
            }
        }
        while (true) {
            val running = try { MyVpnService.isRunning() } catch (_: Throwable) { false }
            val now = System.currentTimeMillis()
            // A connect that ended in failure after the click leaves nothing pending.
            if (connectRequestedAt > 0L && MainActivity.connectEndedAt >= connectRequestedAt) connectRequestedAt = 0L
            val progress = MyVpnService.currentProgress()
            val nextRing = NeonConnectionStatus.ring(
                serviceRunning = running,
                tunEstablished = MyVpnService.ownTunEstablished(),
                progress = progress,
                wantsOn = PrefsManager.vpnUserWantsOn,
                requestPending = connectRequestedAt > 0L && now - connectRequestedAt < 30_000L,
            )
            // Смена сервера: первые 2.5 с кольцо показывает Connecting; switching гасится,
            // как только соединение поднято (On), либо через 15 с.
            val effectiveRing = when {
                // Example: after beginSwitch at t, a poll at t+1 s shows Connecting even if the
                // link is On. At t+3 s an On ring clears switching. Without On, switching clears
                // at t+15 s.
                switching && now - switchStartedAt < 2_500L -> VpnRingState.Connecting
                switching && (nextRing == VpnRingState.On || now - switchStartedAt >= 15_000L) -> {
                    switching = false
                    nextRing
                }
                else -> nextRing
            }
            ring = effectiveRing
            // Соединение поднято — сбрасываем отметку нажатия «Подключить».
            if (ring == VpnRingState.On) connectRequestedAt = 0L
            progressText = when (progress) {
                ConnectionProgress.RETRYING -> "Нет доступных серверов"
                ConnectionProgress.WAITING_PHYSICAL -> "Ожидаем сеть…"
                ConnectionProgress.OFF -> "Подключаемся…"
                else -> progress.userVisibleText
            }
            // Any exception from the label lookup falls back to the auto-select label.
            serverText = try { selectedServerLabel() } catch (_: Throwable) { "Автовыбор" }
            if (ring == VpnRingState.On) {
                // The start time is taken on the first On poll, so the timer counts from when this
                // loop saw the connection.
                if (startAt == 0L) startAt = System.currentTimeMillis()
                timerText = fmtTimer(System.currentTimeMillis() - startAt)
                pollSpeeds()
            } else {
                // Zeroing lastRx and lastTx makes the first sample after a reconnect skip the
                // speed update.
                startAt = 0L; lastRx = 0L; lastTx = 0L
                downText = "0 Б/с"; upText = "0 Б/с"; sessionText = ""; timerText = "00:00:00"
            }
            delay(900)
        }
    }

    /**
     * Index 3 of the stats array feeds the download figure and index 1 the upload figure. A
     * shorter array or a thrown error leaves every text unchanged.
     */
    private fun pollSpeeds() {
        try {
            val s = TProxyService.TProxyGetStats()
            if (s.size >= 4) {
                val rx = s[3]; val tx = s[1]
                // A counter that went backwards yields 0 rather than a negative speed.
                val dRx = if (rx > lastRx) rx - lastRx else 0L
                val dTx = if (tx > lastTx) tx - lastTx else 0L
                if (lastRx != 0L || lastTx != 0L) {
                    downText = fmtSpeed(dRx); upText = fmtSpeed(dTx)
                }
                // The session total is the sum of the current counters, not of deltas. For
                // example, 1,500,000 + 500,000 bytes shows "2 МБ".
                sessionBytes = rx + tx; sessionText = "За сессию: ${fmtBytes(sessionBytes)}"
                lastRx = rx; lastTx = tx
            }
        } catch (_: Throwable) {}
    }

    companion object {
        /**
         * Binary units with a US decimal point: 1,572,864 gives "1.5 МБ/с", 2,048 gives "2 КБ/с"
         * and 500 stays "500 Б/с".
         */
        fun fmtSpeed(bps: Long): String = when {
            bps >= 1_048_576 -> String.format(Locale.US, "%.1f МБ/с", bps / 1_048_576.0)
            bps >= 1_024 -> String.format(Locale.US, "%.0f КБ/с", bps / 1_024.0)
            else -> "$bps Б/с"
        }
        fun fmtBytes(b: Long): String = when {
            b >= 1_073_741_824 -> String.format(Locale.US, "%.1f ГБ", b / 1_073_741_824.0)
            b >= 1_048_576 -> String.format(Locale.US, "%.0f МБ", b / 1_048_576.0)
            else -> String.format(Locale.US, "%.0f КБ", b / 1_024.0)
        }
        /**
         * Hours do not wrap at 24: 90,061,000 ms gives "25:01:01".
         */
        fun fmtTimer(ms: Long): String {
            val s = ms / 1000
            return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
        }
    }
}
