/*
 * Describes one configured model endpoint as a serializable record.
 */
package com.lorlavan.blackeagleai.data.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized input decode to their defaults, such as apiType openai and 1024
 * context tokens.
 */
@Serializable
data class ModelConfig(
    val id: String,
    val type: String,
    val name: String,
    val model: String,
    val endpoint: String,
    val apiType: String = "openai",
    val apiVersion: String = "",
    val contextWindowTokens: Int = 1024,
    val isDefault: Boolean = false
)
