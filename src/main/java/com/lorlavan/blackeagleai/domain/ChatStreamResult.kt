/*
 * Bundles a chat reply's text, its tool calls and usage, which may be null.
 */
package com.lorlavan.blackeagleai.domain

import com.lorlavan.blackeagleai.data.network.LlmUsage

data class ChatStreamResult(
    val content: String,
    val toolCalls: List<ChatToolCall>,
    val usage: LlmUsage?
)
