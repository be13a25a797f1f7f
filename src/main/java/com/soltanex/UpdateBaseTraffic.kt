/*
 * Stores the server's remaining quota and the current combined download and upload byte count as a
 * baseline.
 */
package com.soltanex

internal fun MainActivity.updateBaseTraffic(serverRemaining: Float?) {
    baseRemainingGb = serverRemaining
    baseSessionBytes = totalDownloadBytes + totalUploadBytes
}
