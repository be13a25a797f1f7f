/*
 * Shows a short toast with the exception message after a failed rename.
 */
package com.soltanex

import android.widget.Toast

internal fun MainActivity.renameErrorToast(e: Exception) {
    Toast.makeText(this, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
}
