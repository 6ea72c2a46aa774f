package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * parameters is the JSON Schema of the tool's arguments.
 */
@Serializable
data class LlmToolFunctionDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject,
)
