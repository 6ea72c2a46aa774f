package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorlavan.blackeagleai.data.model.MessageMeta
import com.lorlavan.blackeagleai.data.model.MessageMetaCodec
import com.lorlavan.blackeagleai.data.model.UiMessage
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.domain.ChatEngine
import com.lorlavan.blackeagleai.domain.ChatToolCall
import com.lorlavan.blackeagleai.domain.ToolExecutionResult
import com.lorlavan.blackeagleai.domain.ToolRunner
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.state.PendingExportState
import com.lorlavan.blackeagleai.ui.util.MarkdownNormalizer
import com.lorlavan.blackeagleai.util.Time
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val threadRepo: ThreadRepository
    private val toolRunner: ToolRunner
    private val engine: ChatEngine
    private val _state: MutableStateFlow<ChatUiState>
    val state: StateFlow<ChatUiState>

    private suspend fun streamBasicChat(
        threadId: String,
        assistantId: String,
        content: String,
        systemPrompt: String?,
        modelId: String,
    ): String {
        val reply = engine.streamChat(
            threadId = threadId,
            userContent = content,
            modelIdOverride = modelId,
            promptTemplateContent = systemPrompt,
        ) { delta ->
            while (true) {
                // Retried whenever another update lands between the read and the write, so
                // concurrent deltas or tool updates are never overwritten.
                val prev = _state.value
                val updated = prev.messages.toMutableList()
                val idx = updated.indexOfLast { it.id == assistantId }
                // If the placeholder was already removed, the state is written back unchanged and
                // the delta is dropped.
                if (idx >= 0) {
                    val msg = updated[idx]
                    updated[idx] = msg.copy(content = msg.content + delta)
                }
                val next = prev.copy(messages = updated)
                if (_state.compareAndSet(prev, next)) break
            }
        }
        // Normalization runs on the full reply only, so partial deltas shown while streaming are
        // raw text.
        val full = MarkdownNormalizer.normalize(reply)
        // A blank raw reply drops the placeholder message instead of saving it
        if (reply.isBlank()) {
            while (true) {
                val prev = _state.value
                val next = prev.copy(
                    messages = prev.messages.filterNot { it.id == assistantId }
                )
                if (_state.compareAndSet(prev, next)) break
            }
            return full
        }
        // The stored message gets its own id from the repository; the UI entry keeps assistantId.
        threadRepo.addMessage(
            threadId = threadId,
            role = "assistant",
            content = full,
            modelId = null,
            metaJson = null,
            isStreaming = false,
        )
        // Swaps the streamed text for the normalized text so the screen matches what was stored.
        while (true) {
            val prev = _state.value
            val updated = prev.messages.toMutableList()
            val idx = updated.indexOfLast { it.id == assistantId }
            if (idx >= 0) {
                updated[idx] = updated[idx].copy(content = full)
            }
            val next = prev.copy(messages = updated)
            if (_state.compareAndSet(prev, next)) break
        }
        return full
    }

    private suspend fun addGuardrailMessage(threadId: String, assistantId: String, message: String) {
        threadRepo.addMessage(
            threadId = threadId,
            role = "assistant",
            content = message,
            modelId = null,
            metaJson = null,
            isStreaming = false,
        )
        while (true) {
            val prev = _state.value
            val updated = prev.messages.toMutableList()
            val idx = updated.indexOfLast { it.id == assistantId }
            if (idx >= 0) {
                updated[idx] = updated[idx].copy(content = message)
            } else {
                // With no placeholder to replace, the guardrail text is appended under a fresh id
                // so it still shows.
                updated.add(UiMessage(UUID.randomUUID().toString(), "assistant", message, Time.nowIso(), null))
            }
            // Clears the streaming flag here because the reply ends with this message.
            val next = prev.copy(messages = updated, isStreaming = false)
            if (_state.compareAndSet(prev, next)) break
        }
    }

    private suspend fun executeToolCalls(
        threadId: String,
        toolCalls: List<ChatToolCall>,
    ): Set<String> {
        val failedTools = mutableSetOf<String>()
        // Calls run one at a time in list order, and each result is saved before the next starts.
        toolCalls.forEach { call ->
            val now = Time.nowIso()
            val label = toolStatusLabel(call.name)
            while (true) {
                val current = _state.value
                // distinct keeps one label when two tools share a status label.
                val nextRunning = (current.runningTools + label).distinct()
                val nextState = current.copy(runningTools = nextRunning)
                if (_state.compareAndSet(current, nextState)) break
            }
            val result = try {
                toolRunner.execute(threadId, call)
            } catch (e: Exception) {
                ToolExecutionResult(status = "error", output = e.message ?: "Tool failed.")
            }
            if (result.status.equals("error", ignoreCase = true)) {
                // Holds tool names, not call ids, so repeated failures of one tool count once.
                failedTools += call.name
            }
            val exportPayload = result.export
            val meta = MessageMeta(
                kind = "tool",
                callId = call.id,
                toolName = call.name,
                status = result.status,
                input = call.arguments,
                output = result.output,
                exportType = exportPayload?.type,
                exportTitle = exportPayload?.title,
                exportContent = exportPayload?.content,
            )
            val metaJson = MessageMetaCodec.encode(meta)
            val toolId = threadRepo.addMessage(
                threadId = threadId,
                role = "tool",
                content = result.output,
                modelId = null,
                metaJson = metaJson,
                isStreaming = false,
            )

            while (true) {
                val current = _state.value
                val next = current.copy(
                    messages = current.messages + UiMessage(
                        id = toolId,
                        role = "tool",
                        content = result.output,
                        createdAt = now,
                        meta = meta,
                    ),
                    runningTools = current.runningTools.filter { it != label },
                    pendingExport = exportPayload?.let {
                        // An export of an unrecognized type keeps any earlier pending export
                        // instead of clearing it.
                        val exportType = exportTypeFromTool(it.type)
                        if (exportType != null) {
                            PendingExportState(
                                type = exportType,
                                title = it.title,
                                content = it.content,
                            )
                        } else {
                            current.pendingExport
                        }
                    } ?: current.pendingExport,
                )
                if (_state.compareAndSet(current, next)) break
            }
        }
        return failedTools
    }
}
