/*
 * Posts a device rename tagged with this install's hwid, then shows the outcome on the main
 * thread: a null or non-200 response gives a failure toast, and an exception gives an error toast.
 */
package com.soltanex

import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MainActivity.renameDeviceRequest(deviceId: Int, newName: String) {
    try {
        val body = JSONObject()
            .put("device", getHwid())
            .put("device_id", deviceId)
            .put("name", newName)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val resp = protectedApiPost("/api/apk/device/rename", body)
        val ok = resp?.code == 200
        withContext(Dispatchers.Main) { renameResultToast(ok) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { renameErrorToast(e) }
    }
}
