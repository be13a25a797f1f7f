/*
 * Checks the friend-pending endpoint once for this device. If the reply holds a numeric device_id,
 * it closes the dialog and opens friend setup on the main thread. Otherwise it reposts
 * friendPollRunnable to run again after three seconds.
 */
package com.soltanex

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.pollFriendActivation(dialog: AlertDialog) {
    try {
        val response = protectedApiGet("/api/apk/friend-pending?device=$hwid")
        if (response != null) {
            // Reads the digits after "device_id" with a regex instead of parsing the JSON.
            val deviceIdMatch = Regex("\"device_id\"\\s*:\\s*(\\d+)").find(response)
            if (deviceIdMatch != null) {
                val friendDevId = deviceIdMatch.groupValues[1].toInt()
                withContext(Dispatchers.Main) {
                    dialog.dismiss()
                    showFriendSetupDialog(friendDevId)
                }
                return
            }
        }
    } catch (e: Exception) {
        // Не удалось проверить статус
    }

    // Reached on a null reply, no match or any exception, so polling keeps going until an id
    // arrives.
    withContext(Dispatchers.Main) {
        handler.postDelayed(friendPollRunnable!!, 3000)
    }
}
