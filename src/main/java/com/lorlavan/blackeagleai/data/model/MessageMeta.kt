package com.lorlavan.blackeagleai.data.model

import kotlinx.serialization.Serializable

/**
 * Metadata stored with a message in links_json: kind "tool_calls" carries the assistant's tool
 * calls, kind "tool" a tool result for toolCallId.
 */
@Serializable
data class MessageMeta(
    val kind: String? = null,
    val toolCallId: String? = null,
    val toolName: String? = null,
    val status: String? = null,
    val input: String? = null,
    val output: String? = null,
    val exportType: String? = null,
    val exportTitle: String? = null,
    val exportContent: String? = null,
    val toolCalls: List<ToolCallMeta>? = null,
)
