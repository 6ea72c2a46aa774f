/*
 * Streams one chat turn for a thread to an OpenAI-compatible endpoint and returns the reply text,
 * any tool calls and token usage. streamChatWithTools picks the target: the selected or default
 * model, or the fallback endpoint when no model has a key. It then loads and sanitizes the thread
 * history, builds the system prompt and request, and turns the client's callback listener into one
 * suspending call. Tokens go to the caller's onToken as they arrive and are also collected for the
 * result, while tool-call fragments are merged per index and finished only on completion.
 * streamChat wraps this with no tools and rejects any tool calls.
 */
package com.lorlavan.blackeagleai.domain

import android.content.Context
import com.lorlavan.blackeagleai.data.model.MessageMetaCodec
import com.lorlavan.blackeagleai.data.network.LlmChatRequest
import com.lorlavan.blackeagleai.data.network.LlmMessage
import com.lorlavan.blackeagleai.data.network.LlmStreamListener
import com.lorlavan.blackeagleai.data.network.LlmStreamOptions
import com.lorlavan.blackeagleai.data.network.LlmToolCall
import com.lorlavan.blackeagleai.data.network.LlmToolCallDelta
import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.network.LlmToolFunctionCall
import com.lorlavan.blackeagleai.data.network.LlmUsage
import com.lorlavan.blackeagleai.data.network.OpenAiCompatibleClient
import com.lorlavan.blackeagleai.data.network.OpenAiRequestConfig
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.data.reporting.ClientReporting
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Keeps no mutable state of its own; each call creates its own text accumulator and tool builders
 * inside the coroutine, so concurrent calls do not share buffers.
 */
class ChatEngine(
    private val appContext: Context,
    private val threadRepository: ThreadRepository,
    private val modelRepository: ModelRepository,
    private val settingsRepository: SettingsRepository,
    private val client: OpenAiCompatibleClient
) {
    /**
     * Plain-text variant: because tools is null, the request carries no tool definitions. Any tool
     * call the model still returns becomes an error instead of being dropped without notice.
     */
    suspend fun streamChat(
        threadId: String,
        content: String?,
        modelId: String? = null,
        systemPrompt: String? = null,
        onToken: (String) -> Unit
    ): String {
        val result = streamChatWithTools(
            threadId = threadId,
            content = content,
            modelId = modelId,
            systemPrompt = systemPrompt,
            tools = null,
            onToken = onToken
        )
        if (result.toolCalls.isNotEmpty()) {
            error("Tool calls returned without handler.")
        }
        return result.content
    }

    /**
     * Suspends until the stream ends. Setup problems such as no model or a missing key throw
     * IllegalStateException before the client is called, and stream errors throw with the client's
     * message. A null or blank content appends no user message, so the request holds only the
     * system prompt and history.
     */
    suspend fun streamChatWithTools(
        threadId: String,
        content: String?,
        modelId: String? = null,
        systemPrompt: String? = null,
        tools: List<LlmToolDefinition>? = null,
        onToken: (String) -> Unit
    ): ChatStreamResult {
        val models = modelRepository.listModels()
        val hasAnyKey = models.any { it.hasApiKey }
        // A null or blank modelId skips the lookup; whenever selected ends up null, the default
        // chat model is resolved instead.
        val selected = if (modelId.isNullOrBlank()) null else modelRepository.getModelSummary(modelId)
        val defaultModel = if (selected == null) modelRepository.resolveDefaultChatModel() else null
        // Without any configured key, fall back to the built-in service endpoint.
        val target = if (!hasAnyKey) {
            ResolvedChatTarget(
                endpoint = FALLBACK_ENDPOINT,
                apiKey = FALLBACK_API_KEY,
                apiType = "openai",
                apiVersion = "",
                model = FALLBACK_MODEL
            )
        } else {
            // Preference order is the explicitly selected model, then the default. A selected
            // model without a key fails here rather than falling back to another model.
            val chosen = selected ?: defaultModel ?: error("No chat model configured.")
            if (!chosen.hasApiKey) {
                error("Missing API key for model.")
            }
            ResolvedChatTarget(
                endpoint = chosen.config.endpoint,
                apiKey = modelRepository.getApiKey(chosen.config.id) ?: error("Missing API key for model."),
                apiType = chosen.config.apiType,
                apiVersion = chosen.config.apiVersion,
                model = chosen.config.model
            )
        }

        val settings = settingsRepository.getSettings()
        // The query lists a thread's messages oldest first, so all are loaded and the newest 50 kept.
        val history = threadRepository.listMessages(threadId, Int.MAX_VALUE).takeLast(50).map { message ->
            val meta = MessageMetaCodec.decode(message.linksJson)
            // Stored tool-call metadata is rebuilt as function-type calls so the model sees the
            // assistant turn that asked for each tool result.
            val toolCalls = meta?.toolCalls?.map { call ->
                LlmToolCall(
                    id = call.id,
                    type = "function",
                    function = LlmToolFunctionCall(name = call.name, arguments = call.arguments)
                )
            }
            val toolCallId = meta?.toolCallId
            // Tool messages carry only the id of the call they answer. Other roles carry their
            // tool calls, which are null when the message has no decodable metadata.
            if (message.role == "tool") {
                LlmMessage(role = message.role, content = message.content, toolCallId = toolCallId)
            } else {
                LlmMessage(role = message.role, content = message.content, toolCalls = toolCalls)
            }
        }
        // Sanitizing runs on the newest 50 only, so a tool result whose assistant call was cut off
        // is dropped rather than sent without it.
        val sanitizedHistory = sanitizeHistoryMessages(history)
        // An empty list is treated like null, so neither tools nor tool_choice is sent.
        val resolvedTools = tools?.takeIf { it.isNotEmpty() }
        // With tools, the generated tool guidance always comes first and a non-blank caller prompt
        // follows after a blank line. Without tools, the caller prompt is used unchanged, and a
        // blank or null one adds no system message.
        val effectiveSystemPrompt = if (!resolvedTools.isNullOrEmpty() && !systemPrompt.isNullOrBlank()) {
            defaultToolSystemPrompt(resolvedTools) + "\n\n" + systemPrompt
        } else if (systemPrompt.isNullOrBlank() && !resolvedTools.isNullOrEmpty()) {
            defaultToolSystemPrompt(resolvedTools)
        } else {
            systemPrompt
        }

        // Messages go in the order system, history, then the new user turn, which is the layout
        // chat completion requests expect.
        val messages = buildList {
            if (!effectiveSystemPrompt.isNullOrBlank()) {
                add(LlmMessage(role = "system", content = effectiveSystemPrompt))
            }
            addAll(sanitizedHistory)
            if (!content.isNullOrBlank()) {
                add(LlmMessage(role = "user", content = content))
            }
        }

        // Example: "GPT-5-mini" becomes "gpt-5-mini", so isGpt5 is true and temperature,
        // max_tokens and max_completion_tokens are all null. "gpt-4o" sends the settings'
        // temperature and max_tokens, with max_completion_tokens null.
        val modelName = target.model.trim().lowercase()
        val isAzure = target.apiType.equals("azure", ignoreCase = true)
        val isGpt5 = modelName.startsWith("gpt-5")
        // gpt-5 models get neither temperature nor a token limit.
        val supportsTemperature = if (isAzure && isGpt5) false else !isGpt5
        val safeMaxTokens = if (supportsTemperature) settings.maxTokens else null
        // include_usage asks the server for a final usage chunk, which onUsage stores for the
        // result.
        val request = LlmChatRequest(
            model = target.model,
            messages = messages,
            temperature = if (supportsTemperature) settings.temperature else null,
            max_tokens = if (isGpt5) null else safeMaxTokens,
            max_completion_tokens = if (isGpt5) safeMaxTokens else null,
            stream = true,
            tools = resolvedTools,
            tool_choice = if (!resolvedTools.isNullOrEmpty()) "auto" else null,
            stream_options = LlmStreamOptions(include_usage = true)
        )

        // Carries the resolved target plus this device's id from ClientReporting for the client to
        // use.
        val requestConfig = OpenAiRequestConfig(
            endpoint = target.endpoint,
            apiKey = target.apiKey,
            apiType = target.apiType,
            apiVersion = target.apiVersion,
            model = target.model,
            deviceId = ClientReporting.getOrCreateDeviceId(appContext)
        )

        // The listener resumes the continuation from onComplete or onError. Cancelling the
        // awaiting coroutine cancels the returned client call through invokeOnCancellation.
        return suspendCancellableCoroutine { cont ->
            val accumulator = StringBuilder()
            // Keyed by the delta index so fragments of several parallel tool calls build separate
            // entries.
            val toolBuilders = mutableMapOf<Int, ToolCallBuilder>()
            var usage: LlmUsage? = null
            val call = client.streamChat(
                config = requestConfig,
                request = request,
                listener = object : LlmStreamListener {
                    override fun onToken(token: String) {
                        accumulator.append(token)
                        onToken(token)
                    }

                    // Tool calls arrive in fragments keyed by index; merge them per index.
                    override fun onToolCalls(deltas: List<LlmToolCallDelta>) {
                        // A delta without an index merges into index 0. Non-blank id, type and
                        // name values overwrite earlier ones, while argument fragments are
                        // concatenated in arrival order, e.g. '{"q":' then '"x"}' give
                        // '{"q":"x"}'.
                        deltas.forEach { delta ->
                            val idx = delta.index ?: 0
                            val builder = toolBuilders.getOrPut(idx) { ToolCallBuilder() }
                            val deltaId = delta.id
                            if (!deltaId.isNullOrBlank()) {
                                builder.id = deltaId
                            }
                            val deltaType = delta.type
                            if (!deltaType.isNullOrBlank()) {
                                builder.type = deltaType
                            }
                            val deltaFunction = delta.function
                            val deltaName = deltaFunction?.name
                            if (!deltaName.isNullOrBlank()) {
                                builder.name = deltaName
                            }
                            val deltaArgs = deltaFunction?.arguments
                            if (!deltaArgs.isNullOrEmpty()) {
                                builder.arguments.append(deltaArgs)
                            }
                        }
                    }

                    // Keeps the most recent usage report; it stays null if the server never sends
                    // one.
                    override fun onUsage(value: LlmUsage) {
                        usage = value
                    }

                    override fun onComplete() {
                        // Sorting by index keeps calls in the order the model numbered them.
                        // Builders that never received both an id and a name are left out of the
                        // result.
                        val toolCalls = toolBuilders.toSortedMap().values.mapNotNull { builder ->
                            val id = builder.id
                            val name = builder.name
                            if (id == null || name == null) {
                                null
                            } else {
                                ChatToolCall(
                                    id = id,
                                    name = name,
                                    arguments = builder.arguments.toString()
                                )
                            }
                        }
                        cont.resume(
                            ChatStreamResult(
                                content = accumulator.toString(),
                                toolCalls = toolCalls,
                                usage = usage
                            )
                        )
                    }

                    override fun onError(message: String) {
                        // Wraps the client's message so callers of streamChatWithTools see an
                        // IllegalStateException.
                        cont.resumeWithException(IllegalStateException(message))
                    }
                }
            )
            cont.invokeOnCancellation { call.cancel() }
        }
    }

    /**
     * Endpoint, key, API type, version and model for one request, taken either from a stored model
     * config or from the fallback constants.
     */
    private data class ResolvedChatTarget(
        val endpoint: String,
        val apiKey: String,
        val apiType: String,
        val apiVersion: String,
        val model: String
    )

    /**
     * Used only when no model in the repository reports an API key.
     */
    companion object {
        private const val FALLBACK_ENDPOINT = "https://api.chatservice.example/api/blackeagle/openai"
        private const val FALLBACK_API_KEY = "test"
        private const val FALLBACK_MODEL = "test"
    }

    // Drops tool results that do not answer a preceding assistant tool call.
    private fun sanitizeHistoryMessages(messages: List<LlmMessage>): List<LlmMessage> {
        // Walks the messages in order, keeping a set of open call ids. Each tool result consumes
        // its id, so a second result for the same id is dropped too. Example: an assistant turn
        // calling a and b, then tool a, tool a, tool c, keeps the assistant turn and the first
        // tool a only.
        val sanitized = ArrayList<LlmMessage>()
        val pendingToolCalls = linkedSetOf<String>()
        messages.forEach { message ->
            when (message.role) {
                "assistant" -> {
                    sanitized.add(message)
                    message.toolCalls.orEmpty().forEach { call ->
                        val id = call.id
                        // Calls with a blank id are never registered, so any tool result pointing
                        // at them is dropped.
                        if (!id.isNullOrBlank()) {
                            pendingToolCalls.add(id)
                        }
                    }
                }
                "tool" -> {
                    val id = message.toolCallId
                    if (!id.isNullOrBlank() && pendingToolCalls.remove(id)) {
                        sanitized.add(message)
                    }
                }
                else -> {
                    // User, system and any other roles always pass through unchanged.
                    sanitized.add(message)
                }
            }
        }
        return sanitized
    }

    /**
     * Builds guidance that describes only the tools actually supplied, matched by exact function
     * name. A supplied tool with any other name gets no description line. The general Markdown
     * rules and the "Tools available:" heading are always included.
     */
    private fun defaultToolSystemPrompt(toolDefs: List<LlmToolDefinition>): String {
        val names = toolDefs.map { it.function.name }.toSet()
        return buildString {
            appendLine("You can call tools when needed. 必要时请调用工具，不要编造结果。")
            appendLine("Return the final response in strict Markdown.")
            appendLine("Markdown constraints: no H1/H2; use only '### ' headings when needed; never output headings without a space after '#'; keep a blank line after headings and between paragraphs; list items must each be on their own line.")
            appendLine("Before final output, silently self-check and rewrite any invalid Markdown so the delivered answer is compliant.")
            appendLine("Tools available:")
            if ("webSearch" in names) {
                appendLine("- webSearch(query, numResults?, apiKey?): Search the web via Serper.")
            }
            if ("analyzeDocument" in names) {
                appendLine("- analyzeDocument(content?, instruction?, llmName?): Analyze the uploaded document using a document-capable model (type=document).")
            }
            if ("extractVisionContent" in names) {
                appendLine("- extractVisionContent(imageUrl?, videoUrl?, instruction?, llmName?): Analyze an uploaded image or video using a vision model.")
            }
            if ("readUploadedFile" in names) {
                appendLine("- readUploadedFile(mode?, maxBytes?, includeRaw?, purpose?): Read raw file content (only if user explicitly asks).")
            }
            // The file-routing hint is added once when any of the three file tools is present.
            if ("extractVisionContent" in names || "analyzeDocument" in names || "readUploadedFile" in names) {
                appendLine(
                    "If a file is attached: use extractVisionContent for image/video; use analyzeDocument for document formats. Use readUploadedFile only when the user asks for raw/original content."
                )
            }
            if ("exportMdFile" in names) {
                appendLine("- exportMdFile(doc|content|title|fileName): Export markdown to .md.")
            }
            if ("exportPdfFile" in names) {
                appendLine("- exportPdfFile(doc|content|title|fileName): Export markdown to PDF.")
            }
            if ("exportDocxFile" in names) {
                appendLine("- exportDocxFile(doc|content|title|fileName): Export markdown to DOCX.")
            }
            if ("exportToNotion" in names) {
                appendLine("- exportToNotion(title, content): Export markdown to Notion.")
            }
            if ("dispatchDeviceTask" in names) {
                appendLine(
                    "- dispatchDeviceTask(deviceType?, deviceId?, instruction?, systemPrompt?, payload?, ttlMs?, waitTimeoutMs?): Dispatch a task to another authorized device via the server."
                )
            }
            // This line uses append rather than appendLine, so the prompt ends without a trailing
            // newline only when webSearch is offered.
            if ("webSearch" in names) {
                append("When a user asks for web info or up-to-date facts, prefer webSearch.")
            }
        }
    }

    /**
     * Mutable per-index state that onToolCalls fills in and onComplete reads once to build each
     * ChatToolCall.
     */
    private data class ToolCallBuilder(
        var id: String? = null,
        var type: String? = null,
        var name: String? = null,
        val arguments: StringBuilder = StringBuilder()
    )
}
