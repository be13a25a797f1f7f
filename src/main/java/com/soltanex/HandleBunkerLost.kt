/*
 * Shows a short toast saying the bunker connection was lost, then disconnects.
 */
package com.soltanex

import android.widget.Toast

fun MainActivity.handleBunkerLost() {
    Toast.makeText(this, "Бункер: соединение потеряно", Toast.LENGTH_SHORT).show()
    disconnect()
}
