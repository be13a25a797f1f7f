/*
 * Shows a short toast saying the token could not be obtained.
 */
package com.soltanex

import android.widget.Toast

object SendFriendLinkTokenErrorToast {
    operator fun invoke(activity: MainActivity) {
            Toast.makeText(activity, "Ошибка получения токена", Toast.LENGTH_SHORT).show()
    }

}
