/*
 * Encrypts and decrypts strings with AES-128 in CTR mode, using a 16-byte key taken from the UTF-8
 * bytes of a text key. encrypt gets a random IV from generateIv and passes it to encryptWithIv,
 * which returns Base64 of the IV followed by the ciphertext. decryptSafely reverses this by trying
 * decryptWithBase64 first, then decryptWithIso when that gives null or empty. Each crypto path
 * catches its own exceptions, logs them and returns null.
 */
package app.track.header

import android.util.Base64
import androidx.annotation.VisibleForTesting
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES 加解密工具类
 */
object AesUtils {

    private val UTF_8 = Charsets.UTF_8
    private val ISO = Charsets.ISO_8859_1



    /**
     * A fresh IV on each call means the same text and key give different output every time.
     */
    fun encrypt(source: String, key: String): String? {
        return encryptWithIv(source, key, generateIv())
    }


    /**
     * An empty source or key returns source unchanged and unencrypted. Otherwise the result is
     * Base64 of iv followed by the ciphertext: a 5-byte text with a 16-byte IV gives 21 bytes,
     * which is 28 Base64 characters. An IV that is not 16 bytes long makes cipher.init throw, so
     * the call returns null.
     */
    @VisibleForTesting
    fun encryptWithIv(source: String, key: String, iv: ByteArray): String? {
        if (source.isEmpty() || key.isEmpty()) {
            return source
        }
        return runCatching {
            val keyBytes = ByteArray(16)
            val rawKey = key.toByteArray(UTF_8)
            // The key bytes are cut or zero-padded to 16. "abc" fills 3 bytes and leaves 13 zeros,
            // while a 20-byte key keeps only its first 16.
            System.arraycopy(rawKey, 0, keyBytes, 0, rawKey.size.coerceAtMost(keyBytes.size))
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivSpec = IvParameterSpec(iv)
            // CTR with no padding makes the ciphertext exactly as long as the UTF-8 plaintext.
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            val encryptedBytes = cipher.doFinal(source.toByteArray(UTF_8))
            // 将 IV 与密文拼接在一起
            val buffer = ByteBuffer.allocate(iv.size + encryptedBytes.size)
            buffer.put(iv)
            buffer.put(encryptedBytes)
            Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
        }.onFailure { e ->
            LogHelper.logger().debug("AESUtils", "encryptWithBase64: error=${LogHelper.stackTrace(e)}")
        }.getOrNull()
    }

    /**
     * A null or empty result from the Base64 path, including a failed decode, falls through to the
     * ISO-8859-1 path with the same key. An empty source comes back empty from both paths.
     */
    fun decryptSafely(source: String, key: String, encryptType: Int): String? {
        val result = decryptWithBase64(source, key, encryptType)
        return if (result.isNullOrEmpty()) decryptWithIso(source, key) else result
    }

    @VisibleForTesting
    fun decryptWithBase64(source: String?, key: String, encryptType: Int): String? {
        if (source.isNullOrEmpty() || key.isEmpty()) {
            return source
        }
        return runCatching {
            val keyBytes = ByteArray(16)
            val rawKey = key.toByteArray(UTF_8)
            System.arraycopy(rawKey, 0, keyBytes, 0, rawKey.size.coerceAtMost(keyBytes.size))
            val keySpec = SecretKeySpec(keyBytes, "AES")
            // Malformed Base64 throws here, so runCatching returns null.
            var data = Base64.decode(source, Base64.NO_WRAP)

            // With no stored IV, the padded key bytes also serve as the IV, the same as in
            // decryptWithIso.
            var iv = keyBytes
            // encryptType 为 1 时，数据前 16 字节为 IV
            if (encryptType == 1) {
                // Data shorter than 16 bytes makes copyOfRange throw, so the call returns null.
                iv = data.copyOfRange(0, 16)
                data = data.copyOfRange(16, data.size)
            }

            val ivParameter = IvParameterSpec(iv)
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameter)
            val decryptBytes = cipher.doFinal(data)
            String(decryptBytes, UTF_8)
        }.onFailure { e ->
            LogHelper.logger().debug("AESUtils", "decryptWithBase64: error=${LogHelper.stackTrace(e)}")
        }.getOrNull()
    }

    /**
     * @return decrypted data
     */
    @VisibleForTesting
    fun decryptWithIso(source: String, key: String): String? {
        if (source.isEmpty() || key.isEmpty()) {
            return source
        }
        return runCatching {
            // Each character maps to one byte, so this path expects the ciphertext carried as
            // ISO-8859-1 text rather than Base64. The plaintext is decoded back the same way.
            val dataBytes = source.toByteArray(ISO)
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            val keyBytes = ByteArray(16)
            val rawKey = key.toByteArray(UTF_8)
            System.arraycopy(rawKey, 0, keyBytes, 0, rawKey.size.coerceAtMost(keyBytes.size))
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivSpec = IvParameterSpec(keyBytes)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            val decryptedBytes = cipher.doFinal(dataBytes)
            String(decryptedBytes, ISO)
        }.onFailure { e ->
            LogHelper.logger().debug("AESUtils", "decryptWithISO8859: error=${LogHelper.stackTrace(e)}")
        }.getOrNull()
    }


    /**
     * A new SecureRandom fills 16 bytes. That is the IV length AES/CTR requires, and the length
     * decryptWithBase64 strips off when encryptType is 1.
     */
    @VisibleForTesting
    fun generateIv(): ByteArray {
        val ivBytes = ByteArray(16)
        val random = SecureRandom()
        random.nextBytes(ivBytes)
        return ivBytes
    }
}
