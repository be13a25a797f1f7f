/*
 * Keeps the asset paths, loader library names and environment variable names for the encrypted
 * native payloads in one place.
 */
package com.soltanex

object VpnrNativeProtection {
    const val SUBMARINE_ASSET = "native/submarine.enc"
    const val HEV_ASSET = "native/hev.enc"
    const val SUBMARINE_LOADER = "libsubmarine_loader.so"
    const val BOOT_LOADER = "libvpnrboot.so"
    const val ENV_ENC_APK = "VPNR_SUBMARINE_ENC_APK"
    const val ENV_ENC_OFFSET = "VPNR_SUBMARINE_ENC_OFFSET"
    const val ENV_ENC_LENGTH = "VPNR_SUBMARINE_ENC_LENGTH"

    /**
     * Turns offset and length into decimal strings, so every value in the map is a String.
     */
    @JvmStatic
    fun submarineLoaderEnv(apkPath: String, offset: Long, length: Long): Map<String, String> = mapOf(
        ENV_ENC_APK to apkPath,
        ENV_ENC_OFFSET to offset.toString(),
        ENV_ENC_LENGTH to length.toString(),
    )
}
