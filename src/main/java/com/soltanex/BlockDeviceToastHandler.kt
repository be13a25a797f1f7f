/*
 * On success, shows whether the device was blocked or unblocked and reloads the device list;
 * otherwise shows a generic error toast.
 */
package com.soltanex

import android.widget.Toast

internal class BlockDeviceToastHandler(
    private val ok: Boolean,
    private val activity: MainActivity,
    private val block: Boolean
)
{
suspend fun run()
{
if (ok) {
Toast.makeText(activity, if (block) "Заблокировано" else "Разблокировано", Toast.LENGTH_SHORT).show()
activity.showMyDevices()
} else {
Toast.makeText(activity, "Ошибка", Toast.LENGTH_SHORT).show()
}
}
}
