/*
 * Collects the app's logs, trims them for upload and sends them to the log route, retrying once
 * with a compact copy when the first attempt fails and that copy is smaller. The silent flag
 * decides whether the overlay, progress bar, log pane and buttons are touched; the sends, the
 * VpnLogger lines, the send records and the saved pending body happen in both modes. An unsent
 * body is kept in PrefsManager.pendingLogBody. Both the normal end and the catch path clear
 * MainActivity.logSendInFlight, so another send can start afterwards.
 */
package com.soltanex

import android.os.Build
import android.view.View
import android.widget.TextView
import com.soltanex.neon.NeonLogSend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.sendLogsOnlyCoroutine(silent: Boolean) {
            try {

                // NeonLogSend overlay — только в ручном режиме (silent=false).
                if (!silent) NeonLogSend.begin()

                // In silent mode the callback is null, so collectLogs reports no progress.
                // Otherwise each step moves the progress bar on the UI thread, copies the
                // percentage into the overlay and appends the label to the log pane.
                @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                val onProgress: ((Int, String) -> Unit)? = if (!silent) ({ pct: Int, label: String ->
                    runOnUiThread { this@sendLogsOnlyCoroutine.logProgressBar?.progress = pct }
                    NeonLogSend.pct = pct
                    logAppend(label)
                }) else null
                val rawLogs = collectLogs(onProgress)
                // Both sizes are counted in UTF-8 bytes, so a difference means bound cut the text.
                // With integer division 300000 raw and 120000 bounded bytes show as 292KB → 117KB.
                val rawLogBytes = rawLogs.toByteArray(Charsets.UTF_8).size
                val logs = LogUploadPayload.bound(rawLogs)
                val uploadBytes = logs.toByteArray(Charsets.UTF_8).size
                if (!silent) {
                    runOnUiThread { logProgressBar?.progress = 100 }
                    logAppend("Собрано: ${uploadBytes/1024}KB")
                    if (rawLogBytes != uploadBytes) {
                        logAppend("Для GSM отобраны свежие XUDP/HEV-маркеры: ${rawLogBytes/1024}KB → ${uploadBytes/1024}KB")
                    }
                    logAppend("VPN: ${if (MyVpnService.isRunning()) "да" else "нет"}, API ${Build.VERSION.SDK_INT}")
                    logAppend("---")
                }
                VpnLogger.i("sendLogsOnly: rawBytes=$rawLogBytes uploadBytes=$uploadBytes, VPN=${MyVpnService.isRunning()}")

                val route = "/api/apk/logs"
                var sent = false
                var sentViaCompact = false
                var lastError = ""
                if (!silent) {
                    logAppend("Отправка на сервер проекта...")
                    NeonLogSend.phase = "Отправка…"
                }
                // sendResult keeps the result of the last attempt. Its second value is the route label
                // shown to the user and written to the record.
                var sendResult = twoStageSend(route, logs.toByteArray(Charsets.UTF_8))
                // The first value of the pair is the success flag.
                if (sendResult.first) sent = true
                // Полные логи не ушли — повторяем с сокращённой версией, если она меньше
                if (!sent) {
                    val compact = TenantUpload.compactLog(rawLogs)
                    val compactBytes = compact.toByteArray(Charsets.UTF_8).size
                    // The compact copy is compared with the bounded upload, not the raw logs. If
                    // it is not smaller, there is no second attempt and sendResult stays the
                    // failed first result.
                    if (compactBytes < uploadBytes) {
                        VpnLogger.i("sendLogsOnly: compact retry uploadBytes=$compactBytes")
                        if (!silent) logAppend("Отправка сокращённых логов...")
                        sendResult = twoStageSend(route, compact.toByteArray(Charsets.UTF_8))
                        if (sendResult.first) {
                            sent = true
                            sentViaCompact = true
                        }
                    }
                }
                // The overlay gets 1 for a sent route and 2 for a failed one.
                if (!silent) NeonLogSend.route("API", if (sent) 1 else 2)
                if (sent) {
                    if (!silent) logAppend("  ✓ ${sendResult.second} OK!")
                    VpnLogger.i("sendLogsOnly: OK via ${sendResult.second}${if (sentViaCompact) " compact=1" else ""}")
                    // The record's detail gets the "сокращённые" suffix only when the compact copy
                    // was the one that went through.
                    addLogSendRecord(true, sendResult.second, if (sentViaCompact) "${sendResult.second} (сокращённые)" else sendResult.second)
                } else {
                    if (!silent) logAppend("  ✗ все маршруты не удались")
                    lastError = "all routes failed"
                    VpnLogger.w("sendLogsOnly: all routes failed")
                }

                // On failure the bounded logs are kept as the pending body. After a compact
                // success they are kept too, because only the shortened copy was delivered. After
                // a full success the body is cleared to an empty string. Errors from these
                // preference writes are ignored.
                if (!sent) {
                    VpnLogger.w("sendLogsOnly: FAILED all routes")
                    addLogSendRecord(false, "none", lastError)
                    try { PrefsManager.pendingLogBody = logs } catch (_: Exception) {}
                } else try { PrefsManager.pendingLogBody = if (sentViaCompact) logs else "" } catch (_: Exception) {}
                // After the record, so the Help tab's history (re-read when the send finishes) shows it.
                if (!silent) NeonLogSend.finish(sent)

                if (!silent) {
                    if (sent) logAppend("\n✅ Логи отправлены!")
                    else logAppend("\n❌ Не удалось. Сохранено.")
                    // Views are changed on the main dispatcher. On success the device id is
                    // appended to the result.
                    withContext(Dispatchers.Main) {
                        val btn = findViewById<TextView>(R.id.logsButton)
                        btn?.text = if (sent) "✅ Отправлено" else "⚠ Ошибка — повторить"
                        logInputLayout?.visibility = View.GONE
                        fixButton?.isEnabled = true
                        fixButton?.alpha = 1f
                        if (sent) appendDeviceIdToResult()
                    }
                }
                // The flag is cleared only after the UI work. If that work throws, the catch block
                // clears it instead.
                MainActivity.logSendInFlight.set(false)
            } catch (t: Throwable) {
                try {
                    VpnLogger.w("sendLogsOnly: aborted: ${t.javaClass.simpleName}")
                    // The exception's class name becomes the error text. A failing record write is
                    // ignored, so the overlay still gets its failed finish.
                    try { addLogSendRecord(false, "none", t.javaClass.simpleName) } catch (_: Exception) {}
                    if (!silent) NeonLogSend.finish(false)
                } finally {
                    MainActivity.logSendInFlight.set(false)
                }
            }
}
