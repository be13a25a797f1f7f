/*
 * Describes an update by version number, changelog, APK file path and forced flag.
 */
package com.soltanex.neon

data class PendingUpdate(val version: Int, val changelog: String, val apkPath: String, val forced: Boolean)
