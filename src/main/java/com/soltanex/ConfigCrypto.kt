package com.soltanex

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Opens the config body: Base64(12-byte IV || AES-256-GCM ciphertext || 16-byte tag), key =
 * SHA-256 of the build's CONFIG_KEY. A wrong key or a damaged body throws.
 */
object ConfigCrypto {
    private const val IV_BYTES = 12

    fun decrypt(encrypted: String): String {
        val data = Base64.getMimeDecoder().decode(encrypted.trim())
        val key = MessageDigest.getInstance("SHA-256").digest(BuildConfig.CONFIG_KEY.toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, IV_BYTES))
        return String(cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES), Charsets.UTF_8)
    }
}
