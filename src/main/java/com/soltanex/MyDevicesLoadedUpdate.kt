/*
 * Runnable that closes the progress dialog, then either shows an alert saying no devices were
 * found or hands the list to the activity to display.
 */
package com.soltanex

import androidx.appcompat.app.AlertDialog

import org.json.JSONObject

class MyDevicesLoadedUpdate(
    private val progressDialog: AlertDialog,
    private val devices: List<JSONObject>,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        progressDialog.dismiss()
        // For an empty list, only the alert is shown, and its OK button just dismisses it;
        // showDevicesList is not called.
        if (devices.isEmpty()) {
            AlertDialog.Builder(activity)
                .setTitle("Мои устройства")
                .setMessage("Устройства не найдены")
                .setPositiveButton("OK", null)
                .show()
            return
        }
        activity.showDevicesList(devices)
    }
}
