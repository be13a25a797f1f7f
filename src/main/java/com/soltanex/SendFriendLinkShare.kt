package com.soltanex

import android.content.Intent

/**
 * Builds the share intent for the friend link and opens the system chooser.
 */
internal class SendFriendLinkShare(
    private val activity: MainActivity,
    private val friendLink: String,
) {
    operator fun invoke() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Подключись к ${AppBrand.name(activity)}: $friendLink")
        }
        // The chooser asks for the target app each time instead of using a saved default.
        activity.startActivity(Intent.createChooser(shareIntent, "Отправить ссылку"))
    }
}
