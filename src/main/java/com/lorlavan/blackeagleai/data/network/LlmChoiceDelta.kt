/*
 * Serializable chat-choice fragment whose text, role and tool-call entries (JSON key tool_calls)
 * each decode as null when absent.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LlmChoiceDelta(
    val content: String? = null,
    val role: String? = null,
    @SerialName("tool_calls")
    val toolCalls: List<LlmToolCallDelta>? = null
)
