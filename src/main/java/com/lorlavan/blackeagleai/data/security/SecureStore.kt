package com.lorlavan.blackeagleai.data.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Secrets such as API keys, kept in EncryptedSharedPreferences under a key-store master key.
 */
class SecureStore(context: Context) {
    /**
     * The file name, the master key and both schemes must stay fixed, or values already stored can
     * no longer be found or read.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "secure_store",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Returns null when the key was never stored.
     */
    fun get(key: String): String? = prefs.getString(key, null)

    /**
     * A null value removes the key.
     */
    fun put(key: String, value: String?) {
        // apply writes to disk asynchronously. In SharedPreferences, putString with null removes
        // the key.
        prefs.edit().putString(key, value).apply()
    }

    fun delete(key: String) {
        prefs.edit().remove(key).apply()
    }
}
