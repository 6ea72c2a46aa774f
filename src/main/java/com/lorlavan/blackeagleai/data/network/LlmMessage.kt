package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One chat message, sent in requests and read back from non-streamed replies.
 */
@Serializable
data class LlmMessage(
    val role: String,
    val content: String? = null,
    @SerialName("tool_calls") val toolCalls: List<LlmToolCall>? = null,
    @SerialName("tool_call_id") val toolCallId: String? = null,
)
