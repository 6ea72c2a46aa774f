/*
 * Serializable map of environment strings plus a default key; missing fields decode as empty.
 */
package com.lorlavan.blackeagleai.data.config

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfig(
    val envs: Map<String, String> = emptyMap(),
    val defaultEnv: String = ""
)
