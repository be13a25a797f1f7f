/*
 * Closes the progress dialog, then returns whatever installApk reports for the downloaded file.
 */
package com.soltanex

import androidx.appcompat.app.AlertDialog
import java.io.File

suspend fun MainActivity.downloadUpdateInstallHandler(
    progressDialog: AlertDialog,
    apkFile: File
): Boolean {
    progressDialog.dismiss()
    return installApk(apkFile)
}
