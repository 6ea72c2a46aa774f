package com.lorlavan.blackeagleai.data.config

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Loads [ServerConfig] from assets/server-config.json.
 * Any failure while reading or parsing yields a default [ServerConfig].
 */
object ServerConfigLoader {
    /**
     * Keys not declared in ServerConfig are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun load(context: Context): ServerConfig {
        return try {
            // use closes the asset stream even when reading throws.
            val text = context.assets
                .open("server-config.json")
                .bufferedReader()
                .use { it.readText() }
            json.decodeFromString<ServerConfig>(text)
        } catch (_: Exception) {
            ServerConfig()
        }
    }
}
