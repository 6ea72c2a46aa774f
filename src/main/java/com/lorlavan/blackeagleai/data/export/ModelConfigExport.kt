/*
 * Holds one model configuration as a kotlinx-serializable record; missing apiType, apiVersion or
 * contextWindowTokens fields decode to their defaults.
 */
package com.lorlavan.blackeagleai.data.export

import kotlinx.serialization.Serializable

@Serializable
data class ModelConfigExport(
    val id: String,
    val name: String,
    val apiKey: String,
    val baseURL: String,
    val model: String,
    val llmType: String,
    val apiType: String = "openai",
    val apiVersion: String = "",
    val contextWindowTokens: Int = 1024
)
