/*
 * Shows reconnect progress as attempts out of a fixed three, and does nothing without statusText.
 */
package com.soltanex

import kotlin.jvm.internal.Ref

fun MainActivity.showBunkerReconnecting(reconnectAttempts: Ref.IntRef) {
    val tv = statusText ?: return
    tv.text = "Бункер: переподключение (${reconnectAttempts.element}/3)..."
}
