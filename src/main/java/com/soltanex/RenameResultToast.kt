/*
 * Toasts the rename outcome; on success it also reopens the device list so the new name appears.
 */
package com.soltanex

import android.widget.Toast

internal fun MainActivity.renameResultToast(ok: Boolean) {
    if (ok) {
        Toast.makeText(this, "Переименовано", Toast.LENGTH_SHORT).show()
        showMyDevices()
    } else {
        Toast.makeText(this, "Ошибка", Toast.LENGTH_SHORT).show()
    }
}
