/*
 * Tells the user with a short toast that no newer app version exists.
 */
package com.soltanex

import android.widget.Toast

internal fun MainActivity.showLatestVersionToast() {
    Toast.makeText(this, "У вас последняя версия (v397)", Toast.LENGTH_SHORT).show()
}
