/*
 * Pairs an app's package name and label with an optional, possibly null, bitmap icon.
 */
package com.soltanex.neon

import androidx.compose.ui.graphics.ImageBitmap

data class PickApp(val pkg: String, val label: String, val icon: ImageBitmap?)
