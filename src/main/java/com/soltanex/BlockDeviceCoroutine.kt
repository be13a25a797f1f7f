/*
 * Sends a block or unblock request for one device, along with this device's hwid, to the server.
 * The outcome is reported in a toast on the main thread, and the device list is refreshed only on
 * success.
 */
package com.soltanex

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class BlockDeviceCoroutine(
    private val activity: MainActivity,
    private val deviceId: Int,
    private val block: Boolean
)
{
suspend fun run()
{
try {
val body = JSONObject()
.put("device",    activity.hwid)
.put("device_id", deviceId)
.put("block",     block)
.toString().toByteArray()
val resp = activity.protectedApiPost("/api/apk/device/block", body)
// A null response counts as failure, just like any status other than 200.
val ok = resp?.code == 200
withContext(Dispatchers.Main) {
if (ok) {
Toast.makeText(activity, if (block) "Заблокировано" else "Разблокировано", Toast.LENGTH_SHORT).show()
activity.showMyDevices()
} else Toast.makeText(activity, "Ошибка", Toast.LENGTH_SHORT).show()
}
} catch (e: Exception) {
withContext(Dispatchers.Main) {
Toast.makeText(activity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
}
}
}
}
