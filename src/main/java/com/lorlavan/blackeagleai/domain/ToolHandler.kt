/*
 * Contract for a tool: its dispatch name, its model-facing definition, and suspending per-thread
 * execution.
 */
package com.lorlavan.blackeagleai.domain

import com.lorlavan.blackeagleai.data.network.LlmToolDefinition

interface ToolHandler {
    val name: String

    fun definition(): LlmToolDefinition

    suspend fun execute(threadId: String, call: ChatToolCall): ToolExecutionResult
}
