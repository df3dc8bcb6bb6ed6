package com.evvaren.instructionmanualapp.util

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    private const val TAG = "Crypto"

    /**
     * Encrypts [message] with the AES/CBC/PKCS5Padding algorithm, using the given [secret] and initialized
     * with the given [iv].
     */
    fun encryptAESCBCPKCS5Padding(secret: SecretKey, message: String, iv: ByteArray): ByteArray {
        // Setup the encryption engine to AES/CBC/PKCS5Padding with the default provider.
        try {
            val ivSpec = IvParameterSpec(iv)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec)
            return cipher.doFinal(message.toByteArray())
        } catch (e: Exception) {
            Log.e(TAG, "Unable to encrypt", e)
            throw e
        }
    }

    /**
     * Returns an AES secret key derived from [password].
     */
    fun getAESSecretKey(password: String): SecretKey {
        // The key is the SHA-256 hash of the password
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(password.toByteArray())
        return SecretKeySpec(bytes, "AES")
    }

    /**
     * Converts all bytes to an uppercase hex string.
     */
    fun bytesToHex(bytes: ByteArray): String {
        return bytes.joinToString(
            prefix = "",
            separator = "",
            postfix = "") { byte -> "%02X".format(byte) }
    }

    /**
     * Converts a byte array to a Base64 string.
     */
    fun bytesToBase64(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }
}
