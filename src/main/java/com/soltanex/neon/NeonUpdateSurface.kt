/*
 * Holds a single Compose-observable counter that recomposes its readers whenever it is assigned.
 */
package com.soltanex.neon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object NeonUpdateSurface {

    var resumeRev by mutableStateOf(0)
}
