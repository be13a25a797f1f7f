/*
 * Puts a friend-invite QR into the dialog and starts activation polling for the token only when
 * the bitmap exists; a null bitmap just shows an error label.
 */
package com.soltanex

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

internal fun showFriendQr(friendQr: Bitmap?, imageView: ImageView, label: TextView, activity: MainActivity, token: String, dialog: AlertDialog) {
    if (friendQr != null) {
        imageView.setImageBitmap(friendQr)
        label.text = "Друг сканирует этот QR в приложении"
        activity.startFriendActivationPolling(token, dialog)
    } else {
        label.text = "Ошибка генерации QR"
    }
}
