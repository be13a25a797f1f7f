/*
 * Finishes an automatic update download: it always clears the downloading flag, and it stores and
 * offers the update only when the APK passes the check.
 */
package com.soltanex

import java.io.File

internal fun MainActivity.finishAutoDownload(
    file: File?, newVersion: Int, changelog: String, forced: Boolean
) {
    // Cleared before the check, so a failed or invalid download also ends the downloading state.
    updateDownloading = false
    if (file != null && isValidApk(file, newVersion)) {
        downloadedUpdateFile = file
        downloadedUpdateVersion = newVersion
        presentUpdateReady(newVersion, changelog, forced, file)
    } else {
        VpnLogger.w("startAutoDownload: скачка не удалась ИЛИ APK битый — НЕ предлагаем установку, повтор на след. проверке")
    }
}
