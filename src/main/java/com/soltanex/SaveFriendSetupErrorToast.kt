package com.soltanex

import android.widget.Toast

/**
 * Shown when the friend device setup request throws.
 */
internal class SaveFriendSetupErrorToast(
    private val activity: MainActivity,
    private val e: Exception,
) {
    operator fun invoke() {
        // A null exception message is shown as the text "null".
        Toast.makeText(activity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
