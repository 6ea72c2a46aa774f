package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys of the chat completions API. Null fields equal their defaults
 * and are left out of the JSON.
 */
@Serializable
data class LlmChatRequest(
    val model: String,
    val messages: List<LlmMessage>,
    val temperature: Double? = null,
    val max_tokens: Int? = null,
    val max_completion_tokens: Int? = null,
    val stream: Boolean = false,
    val tools: List<LlmToolDefinition>? = null,
    val tool_choice: String? = null,
    val stream_options: LlmStreamOptions? = null,
)
