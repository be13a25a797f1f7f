/*
 * Shows a short toast reporting an error with the given exception's message.
 */
package com.soltanex

import android.widget.Toast

object SendFriendLinkErrorToast {
    operator fun invoke(activity: MainActivity, e: Exception) {
            Toast.makeText(activity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
