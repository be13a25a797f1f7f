/*
 * Shows a short toast with a fixed server error message.
 */
package com.soltanex

import android.widget.Toast

object SendFriendLinkServerErrorToast {
    operator fun invoke(activity: MainActivity) {
            Toast.makeText(activity, "Ошибка сервера", Toast.LENGTH_SHORT).show()
    }
}
