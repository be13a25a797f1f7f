/*
 * Shows the given exception's message in a short error toast on the caller's thread.
 */
package com.soltanex

import android.widget.Toast

internal class BlockDeviceFailureHandler(
    private val activity: MainActivity,
    private val e: Exception
)
{
suspend fun run()
{
Toast.makeText(activity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
}
}
