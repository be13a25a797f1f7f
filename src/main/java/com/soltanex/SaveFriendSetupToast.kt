package com.soltanex

import android.widget.Toast

/**
 * Reports the result code of the friend device setup request.
 */
internal class SaveFriendSetupToast(
    private val code: Int?,
    private val activity: MainActivity,
) {
    operator fun invoke() {
        // Only code 200 counts as success; any other value, including null, is reported as an
        // error.
        if (code == 200) {
            Toast.makeText(activity, "Устройство настроено!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, "Ошибка: $code", Toast.LENGTH_SHORT).show()
        }
    }
}
