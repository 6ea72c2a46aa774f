/*
 * Serializable record for an encrypted config export, defaulting to scrypt and AES-256-GCM.
 */
package com.lorlavan.blackeagleai.data.export

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless salt, iv, tag and data are present, since they have no defaults.
 */
@Serializable
data class EncryptedConfigWrapper(
    val encrypted: Boolean = true,
    val version: Int = 1,
    val kdf: String = "scrypt",
    val cipher: String = "aes-256-gcm",
    val salt: String,
    val iv: String,
    val tag: String,
    val data: String,
    val exportedAt: String? = null,
)
