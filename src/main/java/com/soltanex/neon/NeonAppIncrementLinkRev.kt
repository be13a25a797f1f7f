/*
 * Suspends for 300 ms, then increases linkRev by one through its MutableState.
 */
package com.soltanex.neon

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun incrementLinkRevAfterDelay(linkRev: MutableState<Int>) {
  delay(300)
  linkRev.value = linkRev.value + 1
}
