/*
 * Shows a toast for the result of setting a device limit. A limit of zero or less reads as
 * removed, any other limit is truncated to whole gigabytes (2.9 shows as 2 GB), and a success
 * reloads the device list.
 */
package com.soltanex

import android.widget.Toast

fun MainActivity.setDeviceLimitResultToast(ok: Boolean, limitGb: Float) {
                    if (ok) {
                        val msg = if (limitGb <= 0f) "Лимит снят" else "Лимит: ${limitGb.toInt()} GB"
                        Toast.makeText(this@setDeviceLimitResultToast, msg, Toast.LENGTH_SHORT).show()
                        showMyDevices()
                    } else {
                        Toast.makeText(this@setDeviceLimitResultToast, "Ошибка", Toast.LENGTH_SHORT).show()
                    }
                }
