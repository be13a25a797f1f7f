/*
 * Acts on the server's reply to a friend activation according to its status code. A 200 stores the
 * link state, the token and the client UUID, reports the device model and rechecks the link
 * status; every other code only shows an error toast.
 */
package com.soltanex

import android.os.Build
import android.widget.Toast

internal class FriendActivationHandler(
    private val code: Int?,
    private val activity: MainActivity,
    private val token: String,
    private val body: String
)
{
suspend fun run()
{
when (code) 
{
200 -> {
activity.lastActivationTime = System.currentTimeMillis()
PrefsManager.isLinked = true
PrefsManager.friendToken = token
// The pending token is cleared because it has now become the active friend token.
PrefsManager.pendingFriendToken = ""
// Client UUID taken from the vless:// link in the response
val newUuid = Regex("vless://([0-9a-f\\-]{36})@").find(body)?.groupValues?.get(1) ?: ""
// If the body has no match, for example because the UUID is in uppercase hex, the stored UUID is
// left unchanged.
if (newUuid.isNotEmpty()) PrefsManager.deviceUuid = newUuid
VpnLogger.i("Friend activation OK, credential provisioned")
activity.postDeviceModel(activity.hwid, "${Build.MANUFACTURER} ${Build.MODEL}")
Toast.makeText(activity, "Устройство подключено!", Toast.LENGTH_SHORT).show()
activity.checkLinkStatus()
}
403 ->
Toast.makeText(activity, "Устройство заблокировано", Toast.LENGTH_LONG).show()
404 ->
Toast.makeText(activity, "Недействительный код", Toast.LENGTH_LONG).show()
410 ->
Toast.makeText(activity, "Ссылка больше не активна", Toast.LENGTH_LONG).show()
null ->
Toast.makeText(activity, "Ошибка сети", Toast.LENGTH_LONG).show()
else -> Toast.makeText(activity, "Ошибка активации: $code", Toast.LENGTH_LONG).show()
}
}
}
