/*
 * Sets the status text to the bunker label, or does nothing when statusText is null.
 */
package com.soltanex

fun MainActivity.showBunkerLabel() {
    statusText?.text = "🛡 Бункер"
}
