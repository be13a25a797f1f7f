/*
 * Pushes one download progress step into the bar, the percent label and the size label.
 */
package com.soltanex

import android.widget.ProgressBar
import android.widget.TextView

suspend fun downloadUpdateProgressHandler(
    progressBar: ProgressBar,
    progress: Int,
    percentText: TextView,
    sizeText: TextView,
    downloadedMB: Double,
    totalMB: Double
) {
    progressBar.progress = progress
    percentText.text = "$progress%"
    // Both sizes get one decimal in the default locale, so 3.456 and 10.0 become "3.5 MB / 10.0
    // MB".
    sizeText.text = String.format("%.1f MB / %.1f MB", downloadedMB, totalMB)
}
