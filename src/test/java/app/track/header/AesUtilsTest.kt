/*
 * Checks AesUtils against a cipher built here with javax.crypto: its own output round-trips, mode
 * 0 reads both Base64 and ISO-8859-1 text, and an empty key leaves text unchanged.
 */
package app.track.header

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AesUtilsTest {
    private val key = "0123456789abcdef"
    /**
     * é is two bytes in UTF-8 and one in ISO-8859-1, so both text encodings are exercised.
     */
    private val text = "{\"event\":\"café\"}"

    /** AES/CTR with the key's bytes as IV, made here without AesUtils. */
    private fun keyIvCipher(data: ByteArray): ByteArray {
        // The 16-byte key also serves as the 16-byte IV that AES needs.
        val k = key.toByteArray()
        return Cipher.getInstance("AES/CTR/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"), IvParameterSpec(k)) }.doFinal(data)
    }

    @Test
    fun encryptThenDecrypt() {
        assertEquals(text, AesUtils.decryptSafely(AesUtils.encrypt(text, key)!!, key, 1))
    }

    @Test
    fun decryptsKeyIvBase64AndIsoData() {
        val base64 = Base64.encodeToString(keyIvCipher(text.toByteArray()), Base64.NO_WRAP)
        assertEquals(text, AesUtils.decryptSafely(base64, key, 0))
        // ISO-8859-1 maps each byte to one char, so the ciphertext survives the trip through a
        // String.
        val iso = String(keyIvCipher(text.toByteArray(Charsets.ISO_8859_1)), Charsets.ISO_8859_1)
        assertEquals(text, AesUtils.decryptSafely(iso, key, 0))
    }

    @Test
    fun emptyKeyGivesSourceBack() {
        assertEquals(text, AesUtils.encrypt(text, ""))
        assertEquals(text, AesUtils.decryptSafely(text, "", 1))
    }
}
