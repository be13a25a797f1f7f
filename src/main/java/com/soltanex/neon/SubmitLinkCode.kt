package com.soltanex.neon

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.soltanex.DeviceIdentity
import com.soltanex.LinkCodeResult
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.PrefsManager
import com.soltanex.TenantApi
import com.soltanex.TenantLinkCodeApi
import com.soltanex.VpnLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Отправляет код привязки. При успешной привязке обновляет ссылку через
 * [NeonNet.refreshLink], сообщает пользователю и, если устройство было
 * перепривязано или сменился [PrefsManager.deviceUuid] при работающем VPN,
 * просит MainActivity переподключиться.
 *
 * Любая ошибка запроса трактуется как [LinkCodeResult.Network].
 */
internal suspend fun submitLinkCode(appCtx: Context, code: String): LinkCodeResult {
    val hwid = DeviceIdentity.hwid(appCtx)
    // Read before the request so the comparison after the refresh catches any change to deviceUuid
    // made meanwhile.
    val uuidBefore = PrefsManager.deviceUuid
    val result = runCatching {
        TenantLinkCodeApi(TenantApi.client(appCtx), hwid).submit(code)
    }.getOrElse { LinkCodeResult.Network }
    VpnLogger.i("LINK_CODE result=${result.label}")

    if (result is LinkCodeResult.Linked) {
        // A failed or throwing refresh is only logged as false; the result stays Linked and the
        // success toast is still shown.
        val refreshed = runCatching { NeonNet.refreshLink(hwid) }.getOrDefault(false)
        VpnLogger.i("LINK_CODE refresh linked=$refreshed")
        // Переподключаемся, только если привязка изменилась и VPN сейчас работает.
        val reconnect = (result.rebound || PrefsManager.deviceUuid != uuidBefore) && MyVpnService.isRunning()
        VpnLogger.i("LINK_CODE rebound=${result.rebound} reconnect=$reconnect")
        // Toast and activity launch need the main thread; the request and checks above run on the
        // caller's dispatcher.
        withContext(Dispatchers.Main) {
            // Привязка завершена — ожидание привязки больше не нужно.
            if (NeonBindStatus.pending) NeonBindStatus.complete()
            Toast.makeText(appCtx, "Готово! Устройство привязано к аккаунту.", Toast.LENGTH_LONG).show()
            if (reconnect) {
                // Переподключение выполняет MainActivity.
                runCatching {
                    val i = Intent(appCtx, MainActivity::class.java).apply {
                        action = "com.soltanex.NEON_RECONNECT"
                        // NEW_TASK is required when starting an activity from a non-Activity
                        // context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    }
                    appCtx.startActivity(i)
                }.onFailure { VpnLogger.w("LINK_CODE reconnect launch failed: ${it.javaClass.simpleName}") }
            }
        }
    }
    return result
}
