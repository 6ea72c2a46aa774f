package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorlavan.blackeagleai.data.model.MessageMeta
import com.lorlavan.blackeagleai.data.model.MessageMetaCodec
import com.lorlavan.blackeagleai.data.model.ToolCallMeta
import com.lorlavan.blackeagleai.data.model.UiMessage
import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.domain.ChatEngine
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.util.MarkdownNormalizer
import com.lorlavan.blackeagleai.util.Time
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state

    private val threadRepo = ThreadRepository(app)
    private val engine = ChatEngine(app)
    private val maxToolIterations = 5
    private val maxToolLoopMillis = 5 * 60 * 1000L
    private val maxRepeatedToolCalls = 3

    // Streams the assistant reply and runs the requested tool calls, repeating until no tools
    // are requested or a guardrail (round limit, timeout, repeated calls) stops the loop.
    private suspend fun streamWithTools(
        threadId: String,
        initialContent: String?,
        initialAssistantId: String,
        toolDefs: List<LlmToolDefinition>,
        systemPrompt: String,
        usage: UsageAccumulator
    ): String {
        var currentContent = initialContent
        var currentAssistantId = initialAssistantId
        val loopStartedAt = System.currentTimeMillis()
        var lastSignature: String? = null
        var repeatedCount = 0
        val executedToolNames = linkedSetOf<String>()
        var round = 0
        while (true) {
            round += 1
            val elapsed = System.currentTimeMillis() - loopStartedAt
            // Limits are checked only before each stream starts, so a single slow stream can run
            // past five minutes. The round check allows at most five streams, and the sixth pass
            // stops the loop.
            if (round > maxToolIterations || elapsed > maxToolLoopMillis) {
                val reason = if (round > maxToolIterations) {
                    "已停止工具调用：达到最大轮次。已返回当前结果。"
                } else {
                    "已停止工具调用：超时。已返回当前结果。"
                }
                addGuardrailMessage(threadId, currentAssistantId, reason)
                // An empty result tells the caller that a guardrail ended the turn. The notice has
                // already been added through addGuardrailMessage.
                return ""
            }

            // Tools that already ran in this turn are not offered again.
            val activeTools = toolDefs.filter { it.function.name !in executedToolNames }

            val streamResult = engine.streamChatWithTools(
                threadId = threadId,
                initialContent = currentContent,
                modelId = _state.value.selectedModelId,
                memoryContext = systemPrompt,
                toolDefs = activeTools,
                onToken = { token ->
                    var updated = false
                    while (!updated) {
                        // This compare-and-set retry rebuilds from a fresh snapshot, so tokens are
                        // not lost if another update lands between read and write. If the
                        // placeholder is gone, the list is written back unchanged.
                        val cur = _state.value
                        val list = cur.messages.toMutableList()
                        val idx = list.indexOfLast { it.id == currentAssistantId }
                        if (idx >= 0) {
                            val m = list[idx]
                            list[idx] = m.copy(content = m.content + token)
                        }
                        updated = _state.compareAndSet(cur, cur.copy(messages = list))
                    }
                }
            )
            // The initial content goes out only on the first round.
            currentContent = null
            usage.add(streamResult.usage)

            val finalContent = MarkdownNormalizer.normalize(streamResult.content)
            // Blankness is tested on the raw stream, not the normalized text. A blank reply drops
            // the placeholder instead of saving an empty message.
            if (streamResult.content.isNotBlank()) {
                threadRepo.addMessage(
                    threadId = threadId,
                    role = "assistant",
                    content = finalContent,
                    modelId = null,
                    metaJson = null,
                    false
                )
                var replaced = false
                while (!replaced) {
                    val cur = _state.value
                    val list = cur.messages.toMutableList()
                    val idx = list.indexOfLast { it.id == currentAssistantId }
                    if (idx >= 0) {
                        val m = list[idx]
                        list[idx] = m.copy(content = finalContent)
                    }
                    replaced = _state.compareAndSet(cur, cur.copy(messages = list))
                }
            } else {
                var removed = false
                while (!removed) {
                    val cur = _state.value
                    val list = cur.messages.filter { it.id != currentAssistantId }
                    removed = _state.compareAndSet(cur, cur.copy(messages = list))
                }
            }

            if (streamResult.toolCalls.isEmpty()) return finalContent

            // The signature covers every call's name and arguments in order, so only an identical
            // batch counts as a repeat; any change resets the count.
            val signature = streamResult.toolCalls.joinToString("|") { "${it.name}:${it.arguments}" }
            if (signature == lastSignature) {
                repeatedCount += 1
            } else {
                lastSignature = signature
                repeatedCount = 0
            }
            // A batch that repeats three more times in a row ends the loop on its fourth
            // appearance, at round 4, which is inside the five-round limit.
            if (repeatedCount >= maxRepeatedToolCalls) {
                addGuardrailMessage(
                    threadId,
                    currentAssistantId,
                    "已停止工具调用：检测到重复调用。已返回当前结果。"
                )
                return ""
            }

            val toolCallsForMeta = streamResult.toolCalls.map {
                ToolCallMeta(
                    id = it.id,
                    name = it.name,
                    arguments = it.arguments
                )
            }
            val metaJson = MessageMetaCodec.encode(
                MessageMeta(type = "tool_calls", toolCalls = toolCallsForMeta)
            )

            // The tool-call record has empty content and is stored before the tools run, so the
            // thread keeps the calls even if execution throws.
            threadRepo.addMessage(
                threadId = threadId,
                role = "assistant",
                content = "",
                modelId = null,
                metaJson = metaJson,
                false
            )

            val executed = executeToolCalls(threadId, streamResult.toolCalls)
            if (executed.isNotEmpty()) {
                executedToolNames += executed
            }

            // Each new round streams into a fresh placeholder message.
            currentAssistantId = UUID.randomUUID().toString()
            var added = false
            while (!added) {
                val cur = _state.value
                val updated = cur.copy(
                    messages = cur.messages + UiMessage(
                        currentAssistantId,
                        "assistant",
                        "",
                        Time.nowIso()
                    )
                )
                added = _state.compareAndSet(cur, updated)
            }
        }
    }
}
