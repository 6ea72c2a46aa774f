package com.lorlavan.blackeagleai.data.security

import android.util.Base64
import com.lorlavan.blackeagleai.data.export.ConfigExport
import com.lorlavan.blackeagleai.data.export.EncryptedConfigWrapper
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.generators.SCrypt

/**
 * Password encryption of a config export: scrypt (N=16384, r=8, p=1) derives a 256-bit key from
 * the password and a random salt; AES-256-GCM encrypts with a 12-byte iv, the 16-byte tag kept
 * apart from the data. Binary fields are base64.
 */
class ConfigCrypto(private val json: Json) {
    private val random = SecureRandom()

    fun encrypt(export: ConfigExport, password: String): EncryptedConfigWrapper {
        // A fresh salt per export means the same password derives a different key each time.
        val salt = ByteArray(16).also { random.nextBytes(it) }
        // A new random 12-byte iv per call; GCM must not reuse an iv under the same key.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val plain = json.encodeToString(ConfigExport.serializer(), export).toByteArray(Charsets.UTF_8)
        val sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plain)
        // doFinal returns ciphertext followed by the 16-byte tag. For 100 plaintext bytes, sealed
        // is 116 bytes: data is 0..100 and tag is 100..116.
        return EncryptedConfigWrapper(
            salt = b64(salt),
            iv = b64(iv),
            tag = b64(sealed.copyOfRange(sealed.size - TAG_BYTES, sealed.size)),
            data = b64(sealed.copyOfRange(0, sealed.size - TAG_BYTES)),
            exportedAt = export.exportedAt
        )
    }

    /**
     * Throws on a wrong password or altered data (GCM tag check).
     */
    fun decrypt(wrapper: EncryptedConfigWrapper, password: String): ConfigExport {
        val salt = Base64.decode(wrapper.salt, Base64.NO_WRAP)
        val iv = Base64.decode(wrapper.iv, Base64.NO_WRAP)
        // The order must be data then tag, because GCM decryption expects the tag at the end of
        // its input.
        val sealed = Base64.decode(wrapper.data, Base64.NO_WRAP) + Base64.decode(wrapper.tag, Base64.NO_WRAP)
        val plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(sealed)
        return json.decodeFromString(ConfigExport.serializer(), String(plain, Charsets.UTF_8))
    }

    private fun cipher(mode: Int, password: String, salt: ByteArray, iv: ByteArray): Cipher {
        // The scrypt parameters and the 32-byte key length must match across encrypt and decrypt.
        // Changing any of them makes existing exports undecryptable.
        val key = SCrypt.generate(password.toByteArray(Charsets.UTF_8), salt, 16384, 8, 1, 32)
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The tag length is given in bits: 16 * 8 = 128.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, iv))
        }
    }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private companion object {
        const val TAG_BYTES = 16
    }
}
