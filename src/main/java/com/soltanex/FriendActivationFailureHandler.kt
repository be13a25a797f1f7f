/*
 * Shows a long network-error toast that includes the given exception's message.
 */
package com.soltanex

import android.widget.Toast

internal class FriendActivationFailureHandler(
    private val activity: MainActivity,
    private val e: Exception
)
{
suspend fun run()
{
Toast.makeText(activity, "Ошибка сети: ${e.message}", Toast.LENGTH_LONG).show()
}
}
