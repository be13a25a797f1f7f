/*
 * Shows a long toast on MainActivity saying the item is saved and will be sent at the next launch.
 */
package com.soltanex

fun MainActivity.supportTicketSavedToast() {
            android.widget.Toast.makeText(this@supportTicketSavedToast, "Сохранено. Отправим при следующем запуске.", android.widget.Toast.LENGTH_LONG).show()
        }
