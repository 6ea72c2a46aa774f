/*
 * Drives the chat screen: it keeps one ChatUiState in a StateFlow, loads threads and chat models
 * from the repositories, and turns each sent message into either a plan preview or a streamed
 * assistant reply. A normal send goes through streamWithTools, which alternates between ChatEngine
 * streams and ToolRunner calls, and falls back to streamBasicChat when that fails. An auto-plan
 * send builds a PlanState that confirmPlan later runs step by step through runPlanStep. Uploaded
 * files live only in an in-memory map keyed by thread id, or by a draft key until the first send
 * creates a thread. State changes go through update or compareAndSet retry loops, and the
 * streamJob and planJob handles let stop and cancel calls end the running work.
 */
package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlavan.blackeagleai.data.db.DatabaseProvider
import com.lorlavan.blackeagleai.data.db.entities.MessageEntity
import com.lorlavan.blackeagleai.data.model.MessageMeta
import com.lorlavan.blackeagleai.data.model.MessageMetaCodec
import com.lorlavan.blackeagleai.data.model.ToolCallMeta
import com.lorlavan.blackeagleai.data.model.UiMessage
import com.lorlavan.blackeagleai.data.model.UiThread
import com.lorlavan.blackeagleai.data.network.DeviceApiClient
import com.lorlavan.blackeagleai.data.network.HttpClientProvider
import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.network.LlmUsage
import com.lorlavan.blackeagleai.data.network.NotionApiClient
import com.lorlavan.blackeagleai.data.network.OpenAiCompatibleClient
import com.lorlavan.blackeagleai.data.network.SerperApiClient
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.ModelSummary
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.data.security.SecureStore
import com.lorlavan.blackeagleai.domain.ChatEngine
import com.lorlavan.blackeagleai.domain.ChatToolCall
import com.lorlavan.blackeagleai.domain.ToolExecutionResult
import com.lorlavan.blackeagleai.domain.ToolRunner
import com.lorlavan.blackeagleai.domain.UploadedFileData
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.state.ExportType
import com.lorlavan.blackeagleai.ui.state.PendingExportState
import com.lorlavan.blackeagleai.ui.state.PlanState
import com.lorlavan.blackeagleai.ui.state.PlanStepState
import com.lorlavan.blackeagleai.ui.state.StatusTask
import com.lorlavan.blackeagleai.ui.state.UploadedFileUi
import com.lorlavan.blackeagleai.ui.util.MarkdownNormalizer
import com.lorlavan.blackeagleai.ui.util.ModelEvents
import com.lorlavan.blackeagleai.util.Time
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.json.JSONObject

/**
 * Extends AndroidViewModel so the Application can be handed to the database, the repositories,
 * SecureStore, ToolRunner and ChatEngine. All work is launched in viewModelScope, so it is all
 * cancelled together when the view model is cleared.
 */
class ChatViewModel(app: Application) : AndroidViewModel(app) {
    private companion object {
        /**
         * Notion page title that is searched when the configured parent page setting is blank or
         * cannot be resolved.
         */
        private const val DEFAULT_PARENT_TITLE = "BlackEagleAI"

        @Deprecated("Do not use")
        const val FINAL_ONLY_PROMPT = "Only provide the final result. Do not include reasoning, analysis, or execution steps. Output must be strict Markdown in a constrained style. Rules: do not use H1 or H2; use only '###' headings when needed; every heading must be exactly '### ' + title (space required), never '###Title'; headings must be on their own line and followed by one blank line; keep one blank line between paragraphs; each list item must be on its own line using '-' or '1.'; wrap code in triple backticks with a language tag when possible; do not output raw HTML except <br> when absolutely needed. Before sending the final answer, silently self-check and rewrite any invalid Markdown so the final output fully complies."

        private const val MARKDOWN_RULES = "Output must be strict Markdown in a constrained style. Rules: do not use H1 or H2; use only '###' headings when needed; every heading must be exactly '### ' + title (space required), never '###Title'; headings must be on their own line and followed by one blank line; keep one blank line between paragraphs; each list item must be on its own line using '-' or '1.'; wrap code in triple backticks with a language tag when possible; do not output raw HTML except <br> when absolutely needed. Before sending the final answer, silently self-check and rewrite any invalid Markdown so the final output fully complies."

        @Deprecated("Do not use")
        const val PLAN_STEP_PROMPT = "Output only a JSON object in the form {\"result\":\"...\"}. Do not include reasoning, analysis, or execution steps. Do not wrap in code fences."

        /**
         * Matches exactly 32 hex digits with no separators. normalizeNotionId strips dashes and
         * braces first, so a dashed 36-character id also passes.
         */
        private val NOTION_ID_REGEX = Regex("^[0-9a-fA-F]{32}\$")
    }

    private val logTag = "ChatViewModel"
    private val appContext = app
    /**
     * Round cap that is checked at the top of each streamWithTools pass; the guardrail message
     * comes from there.
     */
    private val maxToolIterations = 6
    /**
     * Wall-clock budget of 180,000 ms (three minutes) for one streamWithTools call, counted from
     * its start.
     */
    private val maxToolLoopMillis = 180_000L
    /**
     * Number of immediate repeats of the same tool-call batch that are tolerated; at 1, the second
     * identical batch ends the loop.
     */
    private val maxRepeatedToolCalls = 1
    private val database = DatabaseProvider.get(app)
    private val threadRepo = ThreadRepository(database.threadDao(), database.messageDao())
    private val settingsRepo = SettingsRepository(database.settingDao())
    private val modelRepo = ModelRepository(database.modelDao(), SecureStore(app))
    private val httpClient = HttpClientProvider.create()
    private val openAiClient = OpenAiCompatibleClient(httpClient)
    internal val notionClient = NotionApiClient(httpClient)
    private val serperClient = SerperApiClient(httpClient)
    private val deviceApiClient = DeviceApiClient(httpClient)
    private val toolRunner = ToolRunner(app, settingsRepo, notionClient, serperClient, UploadedFileLookup(this), modelRepo, openAiClient, deviceApiClient)
    /**
     * encodeDefaults puts any default-valued fields into the encoded output. Here it encodes the
     * title and content arguments that exportViaTool passes to the export tools.
     */
    private val toolJson = Json { encodeDefaults = true }
    private val engine = ChatEngine(app, threadRepo, modelRepo, settingsRepo, openAiClient)

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state
    /**
     * Handle of the current send; it is cleared in the send's finally block and by stopStreaming.
     */
    private var streamJob: Job? = null
    /**
     * Handle of the running plan, kept apart from streamJob. cancelPlan can then stop a plan
     * without touching a chat stream, while stopStreaming cancels both.
     */
    private var planJob: Job? = null
    /**
     * Held in memory only, so attachments vanish when the view model is cleared. Keys are thread
     * ids or draftThreadKey(), and each key holds at most one file: a new upload replaces the old
     * one.
     */
    private val uploadedFiles = mutableMapOf<String, UploadedFileData>()
    /**
     * Cap of 26,214,400 bytes kept per upload. readUploadedFile stops copying there and marks the
     * file as truncated.
     */
    private val maxUploadBytes = 25 * 1024 * 1024

    /**
     * Runs once per view model. The thread list is loaded with nothing selected, then models and
     * the default model are loaded, and ModelEvents.updates is collected for the rest of the view
     * model's life.
     */
    init {
        loadThreads()
        loadModels()
        viewModelScope.launch {
            ModelEvents.updates.collect(LoadModelsCollector(this@ChatViewModel))
        }
    }

    /**
     * Typing dismisses an error that is shown; when there is no error, only the input changes.
     */
    fun updateInput(value: String) {
        _state.update {
            if (!it.error.isNullOrBlank()) it.copy(input = value, error = null) else it.copy(input = value)
        }
    }

    /**
     * Only resets the screen to an unsaved draft. No thread row is written until sendMessage needs
     * one, and entries already in uploadedFiles stay in the map.
     */
    fun createThread() {
        _state.update {
            it.copy(
                activeThreadId = null,
                messages = emptyList(),
                input = "",
                error = null,
                uploadedFile = null,
                estimatedTokens = 0,
                contextWindowTokens = 0,
                plan = null
            )
        }
    }

    /**
     * Shows at most 200 stored messages and estimates tokens against the currently selected model.
     * The attachment chip is restored from uploadedFiles, and any plan being shown is discarded.
     */
    fun selectThread(threadId: String) {
        viewModelScope.launch {
            val entities = threadRepo.listMessages(threadId, 200)
            val messages = entities.map { it.toUiMessage() }
            val tokens = estimateTokens(messages, _state.value.selectedModelId, _state.value.models)
            val uploaded = uploadedFiles[threadId]
            val attached = uploaded?.let { toUi(it) }
            _state.update {
                it.copy(
                    activeThreadId = threadId,
                    messages = messages,
                    error = null,
                    estimatedTokens = tokens.estimatedTokens,
                    contextWindowTokens = tokens.contextWindowTokens,
                    uploadedFile = attached,
                    plan = null
                )
            }
        }
    }

    /**
     * Deletes the row and the thread's in-memory attachment, then reloads the list. If the deleted
     * thread was open, the screen is reset the same way createThread does it.
     */
    fun deleteThread(threadId: String) {
        viewModelScope.launch {
            threadRepo.deleteThread(threadId)
            uploadedFiles.remove(threadId)
            val removedActive = _state.value.activeThreadId == threadId
            val threads = threadRepo.listThreads().map {
                // Stored threads with a blank title are listed as "New Chat".
                UiThread(it.id, it.title.ifBlank { "New Chat" }, it.updatedAt)
            }
            _state.update {
                if (removedActive) {
                    it.copy(
                        threads = threads,
                        activeThreadId = null,
                        messages = emptyList(),
                        input = "",
                        error = null,
                        uploadedFile = null,
                        estimatedTokens = 0,
                        contextWindowTokens = 0,
                        plan = null
                    )
                } else {
                    it.copy(threads = threads)
                }
            }
        }
    }


  /**
   * Entry point for the send button. It refuses while a confirmed plan is running, while a stream
   * is active, or when the trimmed input is empty; isPlanning is not checked here. The work runs
   * in streamJob so stopStreaming can cancel it.
   */
  fun sendMessage() {
    if (_state.value.plan?.status == "running") return
    val content = _state.value.input.trim()
    if (content.isEmpty() || _state.value.isStreaming) return
    streamJob?.cancel()
    streamJob =
      viewModelScope.launch {
        // A draft has no thread yet, so the first send creates one, puts it at the top of the
        // thread list and makes it active.
        val threadId: String = _state.value.activeThreadId
          ?: run {
            val newThreadId = threadRepo.createThread("New Chat")
            val now = Time.nowIso()
            _state.update {
              it.copy(
                activeThreadId = newThreadId,
                messages = emptyList(),
                threads = listOf(UiThread(newThreadId, "New Chat", now)) + it.threads.filter { it.id != newThreadId }
              )
            }
            // Move a file uploaded before the thread existed over to the new thread
            val draftKey = draftThreadKey()
            // Moves the draft attachment to the new id, so buildUploadedFilePrompt and the tools
            // find it under the real thread.
            uploadedFiles.remove(draftKey)?.let {
              uploadedFiles[newThreadId] = it
              _state.update { st -> st.copy(uploadedFile = toUi(it)) }
            }
            newThreadId
          }
        Log.d(
          logTag,
          "sendMessage start: threadId=$threadId model=${_state.value.selectedModelId} len=${content.length}"
        )
        // Read once, so toggling auto plan during this send does not change its path. Exactly one
        // of isStreaming and isPlanning is set to true.
        val autoPlan = _state.value.autoPlanEnabled
        _state.update {
          it.copy(input = "", isStreaming = !autoPlan, isPlanning = autoPlan, error = null)
        }

        // The user message is stored before any planning or streaming. The UI copy gets a random
        // id and is replaced by the stored rows when refreshMessages reloads the thread.
        threadRepo.addMessage(threadId, "user", content, null, null, false)
        val timestamp = Time.nowIso()
        val userMessage = UiMessage(UUID.randomUUID().toString(), "user", content, timestamp)
        _state.update { it.copy(messages = it.messages + userMessage) }

        // Auto-plan path, where no reply is streamed now. The plan comes from the model when
        // possible and otherwise from the keyword rules in buildPlan. It waits in the state as a
        // preview until confirmPlan or cancelPlan.
        if (autoPlan) {
          Log.d(logTag, "sendMessage using plan preview")
          _state.update { it.copy(isPlanning = true) }
          val plan = try {
            buildPlanWithModel(threadId, content)
          } catch (e: Exception) {
            Log.w(logTag, "model plan failed, falling back", e)
            buildPlan(content)
          }
          _state.update { it.copy(isStreaming = false, isPlanning = false, plan = plan) }
          return@launch
        }

        // Empty placeholder that stream tokens are appended to; it uses the same timestamp as the
        // user message.
        val assistantId = UUID.randomUUID().toString()
        _state.update { it.copy(messages = it.messages + UiMessage(assistantId, "assistant", "", timestamp)) }

        try {
          Log.d(logTag, "sendMessage streaming LLM")
          val usageAccumulator = UsageAccumulator()
          val defs = toolRunner.toolDefinitions()
          // Drops webSearch when there is no Serper key, and drops readUploadedFile unless the
          // message asks for raw content.
          val filteredDefs = filterToolDefs(defs, content)
          val filePrompt = buildUploadedFilePrompt(threadId)
          val exportPrompt = buildExportRoutingPrompt(content)
          // Each part is optional. With no attachment and no export wording, promptParts is blank
          // and only the base Markdown rules are sent as the system prompt.
          val promptParts = listOfNotNull(filePrompt, exportPrompt).joinToString("\n\n")
          val finalOnlyPrompt = buildFinalOnlyPrompt(promptParts.ifBlank { null })

          try {
            streamWithTools(threadId, content, assistantId, filteredDefs, finalOnlyPrompt, usageAccumulator)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            Log.w(logTag, "tool-enabled chat failed, retrying without tools", e)
            streamBasicChat(threadId, assistantId, content, finalOnlyPrompt, _state.value.selectedModelId)
          }

          Log.d(logTag, "sendMessage stream complete")
          // Runs only after a successful stream. The thread may get its first real title, and the
          // UI is reloaded from storage together with the summed token usage.
          updateThreadTitleIfNeeded(threadId, content)
          refreshMessages(threadId, usageAccumulator)
        } catch (e: CancellationException) {
          _state.update { it.copy(isStreaming = false, isPlanning = false) }
          return@launch
        } catch (e: Exception) {
          // The error is shown twice: once as an assistant message stored in the thread, and once
          // in the error field, which updateInput clears on the next keystroke.
          val message = formatErrorMessage(e.message)
          Log.e(logTag, "sendMessage failed", e)
          addGuardrailMessage(threadId, assistantId, message)
          _state.update {
            it.copy(
              isStreaming = false,
              isPlanning = false,
              error = message,
              runningTools = emptyList(),
              statusTasks = emptyList()
            )
          }
          return@launch
        } finally {
          streamJob = null
        }
      }
  }

    /**
     * Cancels both the send and the plan and removes every trailing empty assistant placeholder.
     * It also switches auto plan off, so the next send streams directly.
     */
    fun stopStreaming() {
        streamJob?.cancel()
        planJob?.cancel()
        streamJob = null
        planJob = null
        _state.update { state ->
            state.copy(
                messages = state.messages.dropLastWhile {
                    it.role == "assistant" && it.content.isBlank()
                },
                isPlanning = false,
                isStreaming = false,
                plan = null,
                autoPlanEnabled = false,
                statusTasks = emptyList(),
                runningTools = emptyList(),
            )
        }
    }

    /**
     * Reads the file off the main thread, then stores it under the open thread or the draft key. A
     * null result only shows an error and leaves any earlier attachment in place.
     */
    fun setUploadedFile(uri: Uri) {
        viewModelScope.launch {
            val data = readUploadedFile(uri)
            if (data == null) {
                _state.update { it.copy(error = "Failed to read file.") }
                return@launch
            }
            val key = currentThreadKey()
            uploadedFiles[key] = data
            _state.update { it.copy(uploadedFile = toUi(data)) }
        }
    }

    /**
     * Removes only the attachment for the current key; attachments of other threads stay in
     * memory.
     */
    fun clearUploadedFile() {
        val key = currentThreadKey()
        uploadedFiles.remove(key)
        _state.update { it.copy(uploadedFile = null) }
    }

    /**
     * Also turns auto plan off, so sending the same text again streams a reply instead of building
     * another plan.
     */
    fun cancelPlan() {
        planJob?.cancel()
        planJob = null
        _state.update { st ->
            st.copy(
                messages = dropPendingAssistant(st.messages),
                isPlanning = false,
                isStreaming = false,
                plan = null,
                autoPlanEnabled = false,
                statusTasks = emptyList(),
                runningTools = emptyList(),
            )
        }
    }

    /**
     * Only a plan still awaiting approval can start. Setting its status to running makes
     * sendMessage refuse new input until runPlanSteps clears the plan.
     */
    fun confirmPlan() {
        val plan = _state.value.plan ?: return
        if (!plan.awaitingApproval) return
        planJob?.cancel()
        val started = plan.copy(status = "running", awaitingApproval = false)
        _state.update { it.copy(plan = started) }
        planJob = viewModelScope.launch {
            try {
                runPlanSteps(started)
            } catch (e: CancellationException) {
                // runPlanSteps catches cancellations inside a step itself. This branch covers
                // cancellation outside that try block, such as while the final message is stored
                // or the thread is reloaded.
                _state.update { it.copy(plan = null, statusTasks = emptyList()) }
            } finally {
                planJob = null
            }
        }
    }

    fun setAutoPlan(enabled: Boolean) {
        _state.update { it.copy(autoPlanEnabled = enabled) }
    }

    fun toggleAutoPlan() {
        _state.update { it.copy(autoPlanEnabled = !it.autoPlanEnabled) }
    }

    /**
     * Token stats are recomputed at once for the new model's context window. The choice is also
     * saved as the default chat model, so loadModels picks it next time.
     */
    fun selectModel(modelId: String) {
        val stats = estimateTokens(_state.value.messages, modelId, _state.value.models)
        _state.update {
            it.copy(
                selectedModelId = modelId,
                estimatedTokens = stats.estimatedTokens,
                contextWindowTokens = stats.contextWindowTokens,
            )
        }
        viewModelScope.launch {
            val settings = settingsRepo.getSettings()
            settingsRepo.updateSettings(settings.copy(defaultChatModelId = modelId))
        }
    }

    /**
     * Exports straight to Notion and reports the outcome only through toasts. The checks run in
     * this order: token present, content non-blank, parent page resolvable. The page write runs in
     * ExportPageTask on Dispatchers.IO, and any exception there counts as a failed export.
     */
    fun exportToNotion(title: String, content: String) {
        viewModelScope.launch {
            val settings = settingsRepo.getSettings()
            if (settings.notionToken.isBlank()) {
                _state.update { it.copy(toastMessage = "Notion settings missing.") }
                return@launch
            }
            if (content.isBlank()) {
                _state.update { it.copy(toastMessage = "No content to export.") }
                return@launch
            }
            // The parent setting may be an id, a page URL or a page title. If it resolves to
            // nothing, a page titled DEFAULT_PARENT_TITLE is searched; if that also fails, the
            // empty string triggers the invalid-id toast.
            val parentId = resolveNotionParentId(settings.notionToken, settings.notionParentPageId)
                ?: resolveNotionParentId(settings.notionToken, DEFAULT_PARENT_TITLE)
                ?: ""
            if (parentId.isBlank()) {
                _state.update { it.copy(toastMessage = "Notion parent page id invalid.") }
                return@launch
            }
            val ok = try {
                withContext(Dispatchers.IO, ExportPageTask(this@ChatViewModel, settings, parentId, title, content))
            } catch (e: Exception) {
                false
            }
            _state.update { it.copy(toastMessage = if (ok) "Notion export done." else "Notion export failed.") }
        }
    }

    /**
     * Runs one export tool the same way a model tool call would, so the result shows up as a tool
     * message in the open thread and may set pendingExport. Nothing runs when no thread is open.
     */
    fun exportViaTool(type: ExportType, title: String, content: String) {
        val threadId = _state.value.activeThreadId
        if (threadId.isNullOrBlank()) {
            _state.update { it.copy(toastMessage = "No active chat for export.") }
            return
        }
        val name = when (type) {
            ExportType.Markdown -> "exportMdFile"
            ExportType.Pdf -> "exportPdfFile"
            ExportType.Docx -> "exportDocxFile"
            ExportType.Notion -> "exportToNotion"
        }
        // The arguments are the JSON text {"title": ..., "content": ...}, the same shape the
        // export routing prompt asks the model to pass.
        val argsJson = toolJson.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("title", JsonPrimitive(title))
                put("content", JsonPrimitive(content))
            }
        )
        val call = ChatToolCall(id = UUID.randomUUID().toString(), name = name, arguments = argsJson)
        viewModelScope.launch {
            executeToolCalls(threadId, listOf(call))
        }
    }

    fun clearToast() {
        _state.update { it.copy(toastMessage = null) }
    }

    fun clearPendingExport() {
        _state.update { it.copy(pendingExport = null) }
    }

    /**
     * Also sets activeThreadId to the argument, even when it is null. With a non-null id,
     * selectThread then reloads that thread's messages, which also clears any plan being shown.
     */
    private fun loadThreads(selectThreadId: String? = null) {
        viewModelScope.launch {
            val threads = threadRepo.listThreads().map {
                UiThread(id = it.id, title = it.title.ifBlank { "New Chat" }, updatedAt = it.updatedAt)
            }
            _state.update { it.copy(threads = threads, activeThreadId = selectThreadId) }
            if (selectThreadId != null) {
                selectThread(selectThreadId)
            }
        }
    }

    /**
     * Default model order: the model saved as the default chat model, then one flagged isDefault,
     * then the first in the list. With no chat models the selection is null and the context window
     * reads 0.
     */
    internal fun loadModels() {
        viewModelScope.launch {
            val models = modelRepo.listModels("chat")
                val settings = settingsRepo.getSettings()
                val defaultId = models.firstOrNull { it.config.id == settings.defaultChatModelId }?.config?.id
                    ?: models.firstOrNull { it.config.isDefault }?.config?.id
                    ?: models.firstOrNull()?.config?.id
                val tokenStats = estimateTokens(_state.value.messages, defaultId, models)
            _state.update {
                it.copy(
                    models = models,
                    selectedModelId = defaultId,
                    estimatedTokens = tokenStats.estimatedTokens,
                    contextWindowTokens = tokenStats.contextWindowTokens
                )
            }
        }
    }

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
        // Only the first round carries the user's text. Later rounds pass null content, after the
        // tool results have been saved to the thread.
        var currentContent = initialContent
        var currentAssistantId = initialAssistantId
        val loopStartedAt = System.currentTimeMillis()
        var lastSignature: String? = null
        var repeatedCount = 0
        // Filled with the names returned by executeToolCalls, and used to narrow the tool list
        // offered in later rounds.
        val executedToolNames = linkedSetOf<String>()
        var round = 0
        while (true) {
            round += 1
            val elapsed = System.currentTimeMillis() - loopStartedAt
            // Limits are checked only before each stream starts, so a single slow stream can run
            // past three minutes. The round check allows at most six streams, and the seventh pass
            // stops the loop.
            if (round > maxToolIterations || elapsed > maxToolLoopMillis) {
                val reason = if (round > maxToolIterations) {
                    "已停止工具调用：达到最大轮次。已返回当前结果。"
                } else {
                    "已停止工具调用：超时。已返回当前结果。"
                }
                addGuardrailMessage(threadId, currentAssistantId, reason)
                return ""
            }

            // Tools that already ran in this turn are not offered again.
            val activeTools = toolDefs.filter { it.function.name !in executedToolNames }

            val streamResult = engine.streamChatWithTools(
                threadId = threadId,
                content = currentContent,
                modelId = _state.value.selectedModelId,
                systemPrompt = systemPrompt,
                tools = activeTools,
                onToken = { token ->
                    var updated = false
                    while (!updated) {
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
            currentContent = null
            usage.add(streamResult.usage)

            // The stored and shown text is the normalized one, but the emptiness test uses the raw
            // stream. A blank round saves nothing and removes its placeholder from the UI.
            val finalContent = MarkdownNormalizer.normalize(streamResult.content)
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

            // Builds order-sensitive text such as webSearch:{"q":"a"}|exportMdFile:{...}. The same
            // calls in a different order, or with different argument text, count as a new batch
            // and reset the counter.
            val signature = streamResult.toolCalls.joinToString("|") { "${it.name}:${it.arguments}" }
            if (signature == lastSignature) {
                repeatedCount += 1
            } else {
                lastSignature = signature
                repeatedCount = 0
            }
            // A batch that repeats once in a row ends the loop on its second
            // appearance, which is inside the six-round limit.
            if (repeatedCount >= maxRepeatedToolCalls) {
                addGuardrailMessage(
                    threadId,
                    currentAssistantId,
                    "已停止工具调用：检测到重复调用。已返回当前结果。"
                )
                return ""
            }

            // The model's tool requests are stored as an empty assistant message with tool_calls
            // metadata. It is written before the tool results, so the thread reads: reply text,
            // then request, then results.
            val toolCallsForMeta = streamResult.toolCalls.map {
                ToolCallMeta(
                    id = it.id,
                    name = it.name,
                    arguments = it.arguments
                )
            }
            val metaJson = MessageMetaCodec.encode(
                MessageMeta(kind = "tool_calls", toolCalls = toolCallsForMeta)
            )

            threadRepo.addMessage(
                threadId = threadId,
                role = "assistant",
                content = "",
                modelId = null,
                metaJson = metaJson,
                false
            )

            // executeToolCalls returns the names of the calls whose status was error, so those are
            // the names added here.
            val executed = executeToolCalls(threadId, streamResult.toolCalls)
            if (executed.isNotEmpty()) {
                executedToolNames += executed
            }

            // Each further round streams into a fresh placeholder that is appended after the tool
            // messages.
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

    /**
     * Tool-free streaming, used as the fallback when the tool loop fails. Tokens are appended to
     * the placeholder as in streamWithTools. The normalized reply is stored, replaces the streamed
     * text, and is returned.
     */
    private suspend fun streamBasicChat(
        threadId: String,
        assistantId: String,
        content: String,
        systemPrompt: String?,
        modelId: String?,
    ): String {
        val reply = engine.streamChat(
            threadId = threadId,
            content = content,
            modelId = modelId,
            systemPrompt = systemPrompt,
        ) { delta ->
            while (true) {
                val prev = _state.value
                val updated = prev.messages.toMutableList()
                val idx = updated.indexOfLast { it.id == assistantId }
                if (idx >= 0) {
                    val msg = updated[idx]
                    updated[idx] = msg.copy(content = msg.content + delta)
                }
                val next = prev.copy(messages = updated)
                if (_state.compareAndSet(prev, next)) break
            }
        }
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
        threadRepo.addMessage(
            threadId = threadId,
            role = "assistant",
            content = full,
            modelId = null,
            metaJson = null,
            isDocument = false,
        )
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

    /**
     * Stores the message as an assistant reply and shows it in place of the given placeholder's
     * content, or appends it when that message is no longer in the list. It clears the streaming
     * flag itself, because callers return right after.
     */
    private suspend fun addGuardrailMessage(threadId: String, assistantId: String, message: String) {
        threadRepo.addMessage(
            threadId = threadId,
            role = "assistant",
            content = message,
            modelId = null,
            metaJson = null,
            isDocument = false,
        )
        while (true) {
            val prev = _state.value
            val updated = prev.messages.toMutableList()
            val idx = updated.indexOfLast { it.id == assistantId }
            if (idx >= 0) {
                updated[idx] = updated[idx].copy(content = message)
            } else {
                updated.add(UiMessage(UUID.randomUUID().toString(), "assistant", message, Time.nowIso(), null))
            }
            val next = prev.copy(messages = updated, isStreaming = false)
            if (_state.compareAndSet(prev, next)) break
        }
    }

    /**
     * Runs the calls one after another. Each call shows a label in runningTools while it runs, is
     * stored as a tool message with metadata, and may set pendingExport. A thrown exception
     * becomes an error result instead of stopping the batch. Returns the names of calls whose
     * status was error, compared without case.
     */
    private suspend fun executeToolCalls(
        threadId: String,
        toolCalls: List<ChatToolCall>,
    ): Set<String> {
        val failedTools = mutableSetOf<String>()
        toolCalls.forEach { call ->
            val now = Time.nowIso()
            val label = toolStatusLabel(call.name)
            while (true) {
                val current = _state.value
                // distinct() keeps one chip per label, and the removal below filters out every
                // copy of that label.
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
                failedTools += call.name
            }
            val exportPayload = result.export
            val meta = MessageMeta(
                kind = "tool",
                toolCallId = call.id,
                toolName = call.name,
                status = result.status,
                input = call.arguments,
                output = result.output,
                exportType = exportPayload?.type,
                exportTitle = exportPayload?.title,
                exportContent = exportPayload?.content,
            )
            val metaJson = MessageMetaCodec.encode(meta)
            // The id returned by the repository becomes the UI id, so this row matches the stored
            // one after a reload.
            val toolMessageId = threadRepo.addMessage(
                threadId = threadId,
                role = "tool",
                content = result.output,
                modelId = null,
                metaJson = metaJson,
                isDocument = false,
            )

            while (true) {
                val current = _state.value
                val next = current.copy(
                    messages = current.messages + UiMessage(
                        id = toolMessageId,
                        role = "tool",
                        content = result.output,
                        createdAt = now,
                        meta = meta,
                    ),
                    runningTools = current.runningTools.filter { it != label },
                    pendingExport = exportPayload?.let {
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

    /**
     * Replaces the list built during streaming with up to 200 stored rows. A null usage or an
     * all-zero accumulator sets the actual token fields to null.
     */
    private suspend fun refreshMessages(threadId: String, usage: UsageAccumulator?) {
        val msgs = threadRepo.listMessages(threadId, limit = 200).map { it.toUiMessage() }
        val tokenStats = estimateTokens(msgs, _state.value.selectedModelId, _state.value.models)
        val usageSummary = usage?.toUsage()
        _state.update {
            it.copy(
                messages = msgs,
                isStreaming = false,
                estimatedTokens = tokenStats.estimatedTokens,
                contextWindowTokens = tokenStats.contextWindowTokens,
                actualPromptTokens = usageSummary?.promptTokens,
                actualCompletionTokens = usageSummary?.completionTokens,
                actualTotalTokens = usageSummary?.totalTokens
            )
        }
    }

    /**
     * Metadata is decoded from the entity's linksJson field, so tool and tool_calls rows keep
     * their kind after a reload.
     */
    private fun MessageEntity.toUiMessage(): UiMessage {
        val meta = MessageMetaCodec.decode(linksJson)
        return UiMessage(
            id = id,
            role = role,
            content = content,
            createdAt = createdAt,
            meta = meta
        )
    }

    /**
     * Counts characters rather than real tokens. Example: 10 characters give (10 + 3) / 4 = 3
     * tokens. The context window is 0 when no model id is given or the id is not in the list.
     */
    private fun estimateTokens(
        messages: List<UiMessage>,
        modelId: String?,
        models: List<ModelSummary>
    ): TokenStats {
        var totalChars = 0
        for (m in messages) totalChars += m.content.length
        // Rough estimate of about four characters per token, rounded up.
        val estimatedTokens = if (totalChars > 0) ((totalChars + 3) / 4) else 0
        val contextWindow = models.firstOrNull { it.config?.id == modelId }?.config?.contextWindowTokens ?: 0
        return TokenStats(estimatedTokens = estimatedTokens, contextWindowTokens = contextWindow)
    }

    /**
     * Renames only threads whose title is blank or still "New Chat", so in practice only the first
     * successful send names a thread. loadThreads then refreshes the list and reselects the
     * thread.
     */
    private suspend fun updateThreadTitleIfNeeded(threadId: String, content: String) {
        val thread = threadRepo.getThread(threadId) ?: return
        val currentTitle = thread.title.trim()
        if (currentTitle.isNotBlank() && currentTitle != "New Chat") return
        val title = deriveTitle(content)
        threadRepo.updateTitle(threadId, title)
        loadThreads(threadId)
    }

    /**
     * Four cases. Raw wording with a search key keeps every tool, and raw wording without a key
     * drops webSearch. Without raw wording, readUploadedFile is always dropped, and webSearch is
     * dropped too when the key is blank.
     */
    private suspend fun filterToolDefs(
        toolDefs: List<LlmToolDefinition>,
        userInput: String
    ): List<LlmToolDefinition> {
        val settings = settingsRepo.getSettings()
        val hasWebSearchKey = settings.serperApiKey.trim().isNotBlank()
        val allowRaw = shouldAllowRawTool(userInput)
        return if (allowRaw) {
            if (hasWebSearchKey) toolDefs else toolDefs.filter { it.function.name != "webSearch" }
        } else {
            toolDefs.filter {
                it.function.name != "readUploadedFile" && (hasWebSearchKey || it.function.name != "webSearch")
            }
        }
    }

    /**
     * Plain substring test on the lowercased input, so a longer word that contains a keyword also
     * enables the raw tool.
     */
    private fun shouldAllowRawTool(userInput: String): Boolean {
        val text = userInput.lowercase()
        val keywords = listOf(
            "raw",
            "base64",
            "verbatim",
            "original",
            "full text",
            "original text",
            "原文",
            "原始",
            "原始内容",
            "原始文本",
            "全文",
            "完整内容",
            "内容原样"
        )
        for (keyword in keywords) {
            if (text.contains(keyword)) return true
        }
        return false
    }

    /**
     * CJK here means the U+4E00 to U+9FFF block. Text with any such character, or with no Latin
     * letter at all (digits only, say), counts as not English.
     */
    private fun isLikelyEnglishInput(text: String): Boolean {
        val hasCjk = Regex("[\\u4e00-\\u9fff]").containsMatchIn(text)
        val hasLatin = Regex("[A-Za-z]").containsMatchIn(text)
        return hasLatin && !hasCjk
    }

    /**
     * Same trimming that stopStreaming does inline: removal stops at the first message that is not
     * an empty assistant reply.
     */
    private fun dropPendingAssistant(messages: List<UiMessage>): List<UiMessage> {
        // Strips all trailing empty assistant placeholders.
        return messages.dropLastWhile { it.role == "assistant" && it.content.isBlank() }
    }

    /**
     * Runs of newlines become one space and the title is the first 40 characters; blank content
     * yields "New Chat".
     */
    private fun deriveTitle(content: String): String {
        val cleaned = content.trim().replace(Regex("\n+"), " ")
        if (cleaned.isBlank()) return "New Chat"
        return cleaned.take(40)
    }

    /**
     * Needs one of the export hint words. The format is taken from the first rule that matches, in
     * the order shown. Example: "export document as pdf" hits "doc" inside "document" before "pdf"
     * is checked, so it gives Docx. When no format is named, Docx is used.
     */
    private fun parseDirectExportIntent(input: String): DirectExportIntent? {
        val text = input.trim()
        if (text.isBlank()) return null
        val lower = text.lowercase()
        val exportHints = listOf("导出", "输出", "保存", "另存", "生成文件", "download", "export", "save")
        if (exportHints.none { lower.contains(it) }) return null

        val type = when {
            lower.contains("word") || lower.contains("docx") || lower.contains("doc") || lower.contains("文档") || lower.contains("文字档") -> ExportType.Docx
            lower.contains("pdf") -> ExportType.Pdf
            lower.contains("markdown") || lower.contains("md") -> ExportType.Markdown
            lower.contains("notion") -> ExportType.Notion
            else -> ExportType.Docx
        }

        return DirectExportIntent(type = type)
    }

    /**
     * Returns null unless the message reads as an export request and earlier assistant replies
     * exist. Tool and tool_calls rows are skipped and at most the last 18 replies are listed. Each
     * one is shown by id, position, length and a 280-character single-line preview, so the model
     * can pick the article to export.
     */
    private fun buildExportRoutingPrompt(userCommand: String): String? {
        val intent = parseDirectExportIntent(userCommand) ?: return null
        val candidates = _state.value.messages
            .filter { it.role == "assistant" }
            .filter { it.content.isNotBlank() }
            .filter { msg ->
                val kind = msg.meta?.kind
                kind != "tool" && kind != "tool_calls"
            }
            .takeLast(18)
        if (candidates.isEmpty()) return null

        return buildString {
            append("The user is asking for export. You must decide article location from conversation and then call exactly one export tool.").append("\n")
            append("Requested export format: ${intent.type}.").append("\n")
            append("Do not default to the newest assistant message unless it is clearly the target article.").append("\n")
            append("Prefer full article-like content (multiple paragraphs/sections, substantial length) over short replies.").append("\n")
            append("Generate a clean article title from selected content (no date stamp, no file extension).").append("\n")
            append("Call one tool only: exportDocxFile/exportPdfFile/exportMdFile/exportToNotion, matching requested format.").append("\n")
            append("When calling the tool, pass both title and full article content.").append("\n")
            append("If multiple candidates are close, choose the one that best matches user topic keywords.").append("\n")
            append("Candidate assistant messages (newest last):").append("\n")
            candidates.forEachIndexed { index, msg ->
                append("- id=${msg.id}; index=${index + 1}; length=${msg.content.length}").append("\n")
                val preview = msg.content.trim().replace(Regex("\\n+"), " ").take(280)
                append("  preview=$preview").append("\n")
            }
        }
    }

    /**
     * Plan built by text rules, without the model. Steps come from list-marked lines; failing
     * that, from connector words when they give at least two parts; failing that, from splitting
     * on punctuation and conjunctions (five parts at most). Fewer than two steps become one step
     * holding the whole text. Example: "Research X, then write an article" splits on "then" into
     * two steps and gets the article goal. No search step is added, because "Research" contains
     * "search".
     */
    private fun buildPlan(content: String): PlanState {
        val useEnglish = isLikelyEnglishInput(content)
        val goal = derivePlanGoal(content, useEnglish)
        var steps = extractExplicitSteps(content)
        val connectorSteps = if (steps.isEmpty()) splitByConnectors(content) else emptyList()
        if (steps.isEmpty()) {
            steps = if (connectorSteps.isNotEmpty()) {
                connectorSteps
            } else {
                // This is a substring split, so the conjunctions also cut inside longer words that
                // contain them.
                content.split(Regex("[.,;，。；、]|然后|再|并且|并|和|与|and|then", RegexOption.IGNORE_CASE))
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .take(5)
            }
        }
        val planSteps = if (steps.size > 1) {
            steps.mapIndexed { index, step ->
                PlanStepState(
                    id = UUID.randomUUID().toString(),
                    title = buildPlanStepTitle(step, index + 1),
                    instruction = step,
                    status = "pending"
                )
            }
        } else {
            listOf(
                PlanStepState(
                    id = UUID.randomUUID().toString(),
                    title = buildPlanStepTitle(content, 1),
                    instruction = content,
                    status = "pending"
                )
            )
        }
        val finalSteps = if (shouldIncludeSearchStep(goal, planSteps)) {
            val searchStep = if (useEnglish) {
                PlanStepState(
                    id = UUID.randomUUID().toString(),
                    title = "Search the web",
                    instruction = "Search the web to gather relevant information.",
                    status = "pending"
                )
            } else {
                PlanStepState(
                    id = UUID.randomUUID().toString(),
                    title = "搜索网络",
                    instruction = "搜索网络以收集相关信息",
                    status = "pending"
                )
            }
            (listOf(searchStep) + planSteps).take(5)
        } else {
            planSteps
        }
        return PlanState(
            id = UUID.randomUUID().toString(),
            goal = goal,
            status = "preview",
            steps = finalSteps,
            awaitingApproval = true
        )
    }

    /**
     * List-marked steps in the message skip the model and keep the user's order. Otherwise the
     * model is asked for JSON with goal and steps. The whole trimmed reply must parse as one JSON
     * object, so extra text or code fences make it fall back to buildPlan, as does a reply with no
     * usable steps.
     */
    private suspend fun buildPlanWithModel(threadId: String, content: String): PlanState {
        val useEnglish = isLikelyEnglishInput(content)
        val explicitSteps = extractExplicitSteps(content)
        if (explicitSteps.isNotEmpty()) {
            val planSteps = explicitSteps.mapIndexed { index, step ->
                PlanStepState(
                    id = UUID.randomUUID().toString(),
                    title = buildPlanStepTitle(step, index + 1),
                    instruction = step,
                    status = "pending"
                )
            }
            val stepsWithSearch = if (shouldIncludeSearchStep(derivePlanGoal(content, useEnglish), planSteps)) {
                val searchStep = if (useEnglish) {
                    PlanStepState(
                        id = UUID.randomUUID().toString(),
                        title = "Search the web",
                        instruction = "Search the web to gather relevant information.",
                        status = "pending"
                    )
                } else {
                    PlanStepState(
                        id = UUID.randomUUID().toString(),
                        title = "搜索网络",
                        instruction = "搜索网络以收集相关信息",
                        status = "pending"
                    )
                }
                (listOf(searchStep) + planSteps).take(5)
            } else {
                planSteps
            }
            return PlanState(
                id = UUID.randomUUID().toString(),
                goal = derivePlanGoal(content, useEnglish),
                status = "preview",
                steps = stepsWithSearch,
                awaitingApproval = true
            )
        }
        val prompt = buildString {
            if (useEnglish) {
                append("You are a task planning assistant.\n")
                append("Output a JSON object with goal and steps fields in this format:\n")
                append("{\"goal\":\"Goal\",\"steps\":[{\"title\":\"Sample title\",\"instruction\":\"Sample instruction\"}, ...]}\n\n")
                append("Output JSON only, no extra text.\n")
                append("Generate at most 5 steps.\n")
                append("If the user provides explicit steps, keep the same order.\n")
                append("If the user asks for an article/report, the goal must be 'Produce a usable article', and the last step should be producing the article.\n\n")
                append("User request:\n")
                append(content).append("\n")
            } else {
                append("你是一个任务规划助手。\n")
                append("请输出 JSON 对象，包含 goal 和 steps 字段，结构如下：\n")
                append("{\"goal\":\"目标\",\"steps\":[{\"title\":\"示例标题\",\"instruction\":\"示例指令\"}, ...]}\n\n")
                append("只输出纯 JSON，千万不要包含任何额外解释。\n")
                append("最多生成 5 条步骤。\n")
                append("如果用户提供了明确的步骤/流程，请严格按照用户流程的顺序编排。\n")
                append("如果用户要求写文章/报告，goal 必须是‘输出一篇可用的文章’，步骤应以最终产出文章为最后一步。\n\n")
                append("用户需求：\n")
                append(content).append("\n")
            }
        }
        val modelId = _state.value.selectedModelId
        // The empty token callback keeps the planning reply out of the message list.
        val response = engine.streamChat(threadId, prompt, modelId, null) { }
        try {
            val cleaned = response.trim()
            val json = JSONObject(cleaned)
            val stepsJson = json.optJSONArray("steps")
            val goal = json.optString("goal").ifBlank {
                derivePlanGoal(content, useEnglish)
            }
            if (stepsJson != null && stepsJson.length() > 0) {
                val planSteps = mutableListOf<PlanStepState>()
                for (i in 0 until stepsJson.length()) {
                    val item = stepsJson.getJSONObject(i)
                    // Accepts a step key when instruction is missing, and skips steps that have
                    // neither. A missing title is built from the instruction and the step's
                    // position in the reply.
                    val instruction = item.optString("instruction").ifBlank { item.optString("step") }
                    val title = item.optString("title").ifBlank { buildPlanStepTitle(instruction, i + 1) }
                    if (instruction.isNotBlank()) {
                        planSteps.add(
                            PlanStepState(
                                id = UUID.randomUUID().toString(),
                                title = title,
                                instruction = instruction,
                                status = "pending"
                            )
                        )
                    }
                }
                if (planSteps.isNotEmpty()) {
                    val stepsWithSearch = if (shouldIncludeSearchStep(goal, planSteps)) {
                        val searchStep = if (useEnglish) {
                            PlanStepState(
                                id = UUID.randomUUID().toString(),
                                title = "Search the web",
                                instruction = "Search the web to gather relevant information.",
                                status = "pending"
                            )
                        } else {
                            PlanStepState(
                                id = UUID.randomUUID().toString(),
                                title = "搜索网络",
                                instruction = "搜索网络以收集相关信息",
                                status = "pending"
                            )
                        }
                        (listOf(searchStep) + planSteps).take(5)
                    } else {
                        // Capped at five steps even when the model returns more.
                        planSteps.take(5)
                    }
                    return PlanState(
                        id = UUID.randomUUID().toString(),
                        goal = goal,
                        status = "preview",
                        steps = stepsWithSearch,
                        awaitingApproval = true
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(logTag, "parse json plan failed", e)
        }
        return buildPlan(content)
    }

    // Writing goals get a web search step unless a step already mentions searching.
    private fun shouldIncludeSearchStep(goal: String, steps: List<PlanStepState>): Boolean {
        val lower = goal.lowercase()
        val isWriting = lower.contains("文章") ||
            lower.contains("写") ||
            lower.contains("report") ||
            lower.contains("article")
        if (!isWriting) return false
        // Matching is by substring, so any instruction that mentions web, such as one naming a
        // website, also counts as a search step.
        val hasSearch = steps.any { step ->
            val instruction = step.instruction
            instruction.contains("search", ignoreCase = true) ||
                instruction.contains("搜索") ||
                instruction.contains("web", ignoreCase = true) ||
                instruction.contains("网络")
        }
        return !hasSearch
    }

    /**
     * Example: a 30-character instruction becomes its first 24 characters plus "...", 27
     * characters in all. Blank text becomes "Step n".
     */
    private fun buildPlanStepTitle(instruction: String, index: Int): String {
        val cleaned = instruction.trim()
        if (cleaned.isBlank()) {
            return "Step $index"
        }
        val singleLine = cleaned.replace("\n+".toRegex(), " ")
        return if (singleLine.length > 24) singleLine.take(24) + "..." else singleLine
    }

    // Runs each plan step in order, keeping the plan and task list in the UI state up to date,
    // then reloads the thread's messages and token estimate once the plan is done.
    private suspend fun runPlanSteps(plan: PlanState) {
        // Steps run against the thread that is active when the plan starts; with no active thread,
        // nothing runs.
        val threadId = _state.value.activeThreadId ?: return
        val outputs = mutableListOf<String>()
        var currentPlan = plan
        val tasks = mutableListOf<StatusTask>()
        for ((idx, step) in plan.steps.withIndex()) {
            tasks.add(StatusTask(id = step.id, title = step.title, status = "running"))
            // The shown plan marks the current step as running, while currentPlan keeps it pending
            // until the step finishes.
            _state.update {
                it.copy(
                    plan = currentPlan.copy(steps = currentPlan.steps.map { s ->
                        if (s.id == step.id) s.copy(status = "running") else s
                    }),
                    statusTasks = tasks.toList(),
                )
            }
            try {
                // Only the last step gets the Markdown system prompt. Earlier steps are asked for
                // {"result": ...} JSON, and that text is kept as returned, unparsed, as context
                // for the next steps.
                val output = runPlanStep(threadId, currentPlan.goal, step, outputs, idx == currentPlan.steps.lastIndex)
                currentPlan = currentPlan.copy(steps = currentPlan.steps.map { s ->
                    if (s.id == step.id) s.copy(status = "success", output = output) else s
                })
                tasks[tasks.lastIndex] = StatusTask(id = step.id, title = step.title, status = "success")
                _state.update { it.copy(plan = currentPlan, statusTasks = tasks.toList()) }
                outputs.add(output)
            } catch (ce: CancellationException) {
                _state.update { it.copy(plan = null, statusTasks = emptyList()) }
                return
            } catch (e: Exception) {
                // One failed step stops the plan. The failure is shown briefly, the error text is
                // stored as the final assistant message, and the plan is cleared without reloading
                // the thread.
                currentPlan = currentPlan.copy(status = "failed", steps = currentPlan.steps.map {
                    if (it.id == step.id) it.copy(status = "failed") else it
                })
                tasks[tasks.lastIndex] = StatusTask(id = step.id, title = step.title, status = "failed")
                _state.update { it.copy(plan = currentPlan, statusTasks = tasks.toList()) }
                addFinalPlanMessage(threadId, listOf(e.message ?: "failed"))
                _state.update { it.copy(plan = null, statusTasks = emptyList()) }
                return
            }
        }
        // Only the last non-blank output becomes the reply. The thread is then reloaded so the
        // stored rows replace the UI copies.
        addFinalPlanMessage(threadId, outputs)

        val msgs = threadRepo.listMessages(threadId, limit = 200).map { it.toUiMessage() }
        val stats = estimateTokens(msgs, _state.value.selectedModelId, _state.value.models)
        _state.update {
            it.copy(
                messages = msgs,
                plan = null,
                estimatedTokens = stats.estimatedTokens,
                contextWindowTokens = stats.contextWindowTokens,
                statusTasks = emptyList(),
                error = null,
            )
        }
    }

    /**
     * Makes at most two model calls. The first pass has tools, and its text is returned when no
     * tool is called. Otherwise the tools run once, a second pass without tools gets their results
     * inside the prompt, and the first pass text is discarded. Neither pass streams tokens to the
     * UI.
     */
    private suspend fun runPlanStep(
        threadId: String,
        goal: String,
        step: PlanStepState,
        previousOutputs: List<String>,
        isLastStep: Boolean,
    ): String {
        val allTools = toolRunner.toolDefinitions()
        val tools = filterToolDefs(allTools, step.instruction)

        val planPrompt = buildPlanStepPrompt(goal, step, previousOutputs, isLastStep, emptyList())
        val systemPrompt = selectPlanSystemPrompt(isLastStep)
        val modelId = _state.value.selectedModelId

        val firstPass = engine.streamChatWithTools(
            threadId = threadId,
            content = planPrompt,
            modelId = modelId,
            systemPrompt = systemPrompt,
            tools = tools,
        ) { _ -> }

        if (firstPass.toolCalls.isEmpty()) return firstPass.content

        val toolResults = executeToolCallsForPlan(threadId, firstPass.toolCalls)

        val planPromptWithTools = buildPlanStepPrompt(goal, step, previousOutputs, isLastStep, toolResults)
        return engine.streamChat(
            threadId = threadId,
            content = planPromptWithTools,
            modelId = _state.value.selectedModelId,
            systemPrompt = systemPrompt,
        ) { _ -> }
    }

    /**
     * Plan version of executeToolCalls. It writes no tool messages to the thread or the message
     * list; it only shows running labels and applies export payloads. It returns each tool's name,
     * status and output for the step prompt.
     */
    private suspend fun executeToolCallsForPlan(
        threadId: String,
        toolCalls: List<ChatToolCall>
    ): List<PlanToolResult> {
        val results = mutableListOf<PlanToolResult>()
        toolCalls.forEach { call ->
            val toolLabel = toolStatusLabel(call.name)
            _state.update {
                it.copy(
                    runningTools = (it.runningTools + toolLabel).distinct()
                )
            }
            val result = try {
                toolRunner.execute(threadId, call)
            } catch (e: Exception) {
                ToolExecutionResult("error", e.message ?: "Tool failed.")
            }
            results += PlanToolResult(call.name, result.status, result.output)
            _state.update { current ->
                val pending = result.export?.let { payload ->
                    exportTypeFromTool(payload.type)?.let { typeValue ->
                        PendingExportState(
                            type = typeValue,
                            title = payload.title,
                            content = payload.content
                        )
                    }
                } ?: current.pendingExport
                current.copy(
                    runningTools = current.runningTools.filterNot { it == toolLabel },
                    pendingExport = pending
                )
            }
        }
        return results
    }

    /**
     * A blank or missing message becomes a generic text, and provider refusals found by
     * isRiskControlError get a fixed hint. Anything else is shown unchanged.
     */
    private fun formatErrorMessage(raw: String?): String {
        val message = raw?.trim().orEmpty()
        if (message.isBlank()) return "Request failed."
        if (isRiskControlError(message)) {
            return "Request blocked by provider risk control. Try rephrasing the prompt or switching model/provider settings."
        }
        return message
    }

    /**
     * Substring checks on the lowercased message; the word "safety" alone is enough to match.
     */
    private fun isRiskControlError(raw: String?): Boolean {
        val lower = raw?.trim()?.lowercase().orEmpty()
        if (lower.isBlank()) return false
        return lower.contains("content exists risk") ||
            lower.contains("risk control") ||
            lower.contains("safety") ||
            lower.contains("content_policy") ||
            lower.contains("policy_violation")
    }

    /**
     * Trimmed and compared without case. An unknown type yields null, which leaves pendingExport
     * unchanged in both tool runners.
     */
    private fun exportTypeFromTool(type: String): ExportType? {
        return when (type.trim().lowercase()) {
            "md", "markdown" -> ExportType.Markdown
            "docx" -> ExportType.Docx
            "pdf" -> ExportType.Pdf
            "notion" -> ExportType.Notion
            else -> null
        }
    }

    /**
     * These labels are also the keys removed from runningTools when a call finishes.
     */
    private fun toolStatusLabel(name: String): String {
        return when (name) {
            "readUploadedFile" -> "Reading file"
            "analyzeDocument" -> "Analyzing document"
            "extractVisionContent" -> "Analyzing image/video"
            "webSearch" -> "Running web search"
            "exportMdFile" -> "Preparing Markdown export"
            "exportDocxFile" -> "Preparing DOCX export"
            "exportPdfFile" -> "Preparing PDF export"
            "exportToNotion" -> "Exporting to Notion"
            else -> "Running tool: $name"
        }
    }

    /**
     * Builds the user prompt for one step, in English or Chinese depending on the goal plus the
     * instruction. It holds the goal, the last three outputs and any tool results, each flattened
     * and cut to 800 characters, then the step and either the final-result or the JSON
     * instruction. Context items are numbered 1 to 3 within that window, not by step number.
     */
    private fun buildPlanStepPrompt(
        goal: String,
        step: PlanStepState,
        previousOutputs: List<String>,
        isLastStep: Boolean,
        toolResults: List<PlanToolResult>
    ): String {
        val inputLang = isLikelyEnglishInput("${goal} ${step.instruction}").let { isEnglish ->
            if (isEnglish) "English" else "Chinese"
        }
        val contextHeader = if (inputLang == "English") {
            "Completed step outputs:"
        } else {
            "已完成步骤输出："
        }
        val goalHeader = if (inputLang == "English") "Overall goal:" else "总目标："
        val currentStepLabel = if (inputLang == "English") "Current step:" else "当前步骤："
        val finalInstruction = if (inputLang == "English") {
            "This is the final step. Provide the final result."
        } else {
            "这是最后一步，请输出最终结果。"
        }
        val jsonInstruction = if (inputLang == "English") {
            "Output a JSON object in the form {\"result\":\"...\"} with no other fields."
        } else {
            "请输出 JSON 对象，结构为 {\"result\":\"...\"}，不包含其他字段。"
        }
        val toolHeader = if (inputLang == "English") "Tool results:" else "工具结果："

        val recent = previousOutputs.takeLast(3)
        val contextBlock = recent.mapIndexed { index, value ->
            "${index + 1}. ${trimForPlanContext(value)}"
        }
        val toolBlock = toolResults.map { result ->
            "- ${result.name} (${result.status}): ${trimForPlanContext(result.output)}"
        }
        return buildString {
            if (inputLang == "English") {
                appendLine("You are executing a multi-step task.")
                appendLine("$goalHeader $goal")
                if (contextBlock.isNotEmpty()) {
                    appendLine(contextHeader)
                    contextBlock.forEach { appendLine(it) }
                }
                if (toolBlock.isNotEmpty()) {
                    appendLine(toolHeader)
                    toolBlock.forEach { appendLine(it) }
                }
                appendLine("$currentStepLabel ${step.instruction}")
                appendLine(if (isLastStep) finalInstruction else jsonInstruction)
            } else {
                appendLine("你在执行一个多步任务。")
                appendLine("$goalHeader$goal")
                if (contextBlock.isNotEmpty()) {
                    appendLine(contextHeader)
                    contextBlock.forEach { appendLine(it) }
                }
                if (toolBlock.isNotEmpty()) {
                    appendLine(toolHeader)
                    toolBlock.forEach { appendLine(it) }
                }
                appendLine("$currentStepLabel${step.instruction}")
                appendLine(if (isLastStep) finalInstruction else jsonInstruction)
            }
        }
    }

    /**
     * The last step answers in the same strict Markdown as normal chat. Other steps answer with
     * bare {"result": ...} JSON and no code fences.
     */
    private fun selectPlanSystemPrompt(isLastStep: Boolean): String {
        return if (isLastStep) {
            "Only provide the final result. Do not include reasoning, analysis, or execution steps. Output must be strict Markdown in a constrained style. Rules: do not use H1 or H2; use only '###' headings when needed; every heading must be exactly '### ' + title (space required), never '###Title'; headings must be on their own line and followed by one blank line; keep one blank line between paragraphs; each list item must be on its own line using '-' or '1.'; wrap code in triple backticks with a language tag when possible; do not output raw HTML except <br> when absolutely needed. Before sending the final answer, silently self-check and rewrite any invalid Markdown so the final output fully complies."
        } else {
            "Output only a JSON object in the form {\"result\":\"...\"}. Do not include reasoning, analysis, or execution steps. Do not wrap in code fences."
        }
    }

    /**
     * Example: a 1,000-character output becomes 800 characters plus "...", 803 in all. Runs of
     * newlines become single spaces first.
     */
    private fun trimForPlanContext(value: String, maxChars: Int = 800): String {
        val cleaned = value.trim().replace(Regex("\n+"), " ")
        return if (cleaned.length > maxChars) cleaned.take(maxChars) + "..." else cleaned
    }

    /**
     * Stores and shows the last non-blank output, or "Done." when every output is blank. The UI
     * copy has a random id until the thread is reloaded.
     */
    private suspend fun addFinalPlanMessage(threadId: String, outputs: List<String>) {
        val last = outputs.lastOrNull { it.isNotBlank() }.orEmpty()
        val normalized = MarkdownNormalizer.normalize(last.ifBlank { "Done." })
        threadRepo.addMessage(threadId, "assistant", normalized, null, null, false)
        _state.update {
            it.copy(
                messages = it.messages + UiMessage(
                    id = UUID.randomUUID().toString(),
                    role = "assistant",
                    content = normalized,
                    createdAt = Time.nowIso()
                )
            )
        }
    }

    // Chat view model helpers: derive plan goals and steps from chat text, find Notion page ids,
    // and read and describe uploaded files for a chat thread.
    private fun derivePlanGoal(content: String, useEnglish: Boolean): String {
        val trimmed = content.trim()
        // Article requests get a fixed goal, which shouldIncludeSearchStep recognises through its
        // article wording. Other requests use the first 120 characters of the text.
        return if (isArticleRequest(trimmed)) {
            val topic = extractArticleTopic(trimmed)
            if (useEnglish) {
                if (!topic.isNullOrBlank()) "Produce a usable article (topic: $topic)" else "Produce a usable article"
            } else {
                if (!topic.isNullOrBlank()) "输出一篇可用的文章（主题：$topic）" else "输出一篇可用的文章"
            }
        } else {
            trimmed.take(120)
        }
    }

    /**
     * Substring match on the lowercased text against English and Chinese writing words.
     */
    private fun isArticleRequest(content: String): Boolean {
        val lower = content.lowercase()
        return listOf("写一篇", "撰写", "文章", "博客", "报告", "essay", "article", "blog")
            .any { lower.contains(it) }
    }

    /**
     * The first pattern that captures non-blank text wins. The capture stops at a Chinese full
     * stop or a newline and is cut to 40 characters. English requests never match, so their goal
     * has no topic.
     */
    private fun extractArticleTopic(content: String): String? {
        val patterns = listOf(
            Regex("写一篇\\s*([^。\\n]+)"),
            Regex("写一篇关于\\s*([^。\\n]+)"),
            Regex("写一篇有关\\s*([^。\\n]+)"),
            Regex("撰写一篇\\s*([^。\\n]+)")
        )
        for (pattern in patterns) {
            val match = pattern.find(content)
            val topic = match?.groupValues?.getOrNull(1)?.trim().orEmpty()
            if (topic.isNotBlank()) {
                return topic.take(40)
            }
        }
        return null
    }

    /**
     * Only lines that start with a list marker count: digits followed by "." or ")", a bullet, a
     * Chinese step ordinal, or "step n" in any case. The marker and any separators after it are
     * cut off, lines left empty are skipped, and at most five steps are kept. Example: "1. Collect
     * data\nStep 2: write" gives ["Collect data", "write"].
     */
    private fun extractExplicitSteps(content: String): List<String> {
        val numberedPrefix = Regex(
            pattern = """^\s*(?:\d+[.)]|[-*•]|第[一二三四五六七八九十]+步|步骤\s*\d+|step\s*\d+)\s*[、.:：-]*""",
            option = RegexOption.IGNORE_CASE
        )
        return content.split("\n")
            .mapNotNull { line ->
                val trimmed = line.trim()
                if (trimmed.isBlank()) return@mapNotNull null
                val match = numberedPrefix.find(trimmed) ?: return@mapNotNull null
                val rest = trimmed.substring(match.range.last + 1).trim()
                rest.ifBlank { null }
            }
            .take(5)
    }

    /**
     * Returns nothing unless the connectors split the text into at least two non-blank parts, so
     * one leading connector alone does not make a plan. Connectors also match inside longer words.
     */
    private fun splitByConnectors(content: String): List<String> {
        val parts = content.split(Regex("首先|然后|接着|其次|最后|finally|then|next", RegexOption.IGNORE_CASE))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(5)
        return if (parts.size > 1) parts else emptyList()
    }

    /**
     * Before the first send there is no thread id, so attachments wait under the draft key.
     */
    private fun currentThreadKey(): String {
        return _state.value.activeThreadId ?: draftThreadKey()
    }

    private fun draftThreadKey(): String {
        return "__draft__"
    }

    /**
     * Internal accessor for the attachment of a given thread.
     */
    internal fun getUploadedFileForThread(threadId: String): UploadedFileData? {
        return uploadedFiles[threadId]
    }

    /**
     * Runs on Dispatchers.IO. Name and size come from the provider's OpenableColumns when present,
     * and the MIME type from the resolver. The bytes are copied in 4,096-byte chunks up to
     * maxUploadBytes. Returns null only when no input stream is returned; exceptions from the
     * resolver are not caught here.
     */
    private suspend fun readUploadedFile(uri: Uri): UploadedFileData? {
        return withContext(Dispatchers.IO) {
            val resolver = appContext.contentResolver
            val mimeType = resolver.getType(uri) ?: "application/octet-stream"
            var name = "uploaded_file"
            var sizeBytes = 0L
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex) ?: name
                    }
                    if (sizeIndex >= 0) {
                        sizeBytes = cursor.getLong(sizeIndex)
                    }
                }
            }

            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            var readTotal = 0
            var truncated = false
            val input = resolver.openInputStream(uri) ?: return@withContext null
            input.use { stream ->
                while (true) {
                    val read = stream.read(buffer)
                    if (read <= 0) break
                    // Example: with 26,214,000 bytes already copied, a 4,096-byte read may add
                    // only 400 bytes, so truncated is set. A file of exactly the cap is not marked
                    // truncated, because the next read returns -1.
                    val allowed = maxUploadBytes - readTotal
                    if (allowed <= 0) {
                        truncated = true
                        break
                    }
                    val toWrite = if (read > allowed) allowed else read
                    output.write(buffer, 0, toWrite)
                    readTotal += toWrite
                    if (toWrite < read) {
                        truncated = true
                        break
                    }
                }
            }
            val bytes = output.toByteArray()
            // The reported size stays the provider's full size even when the content was cut. Only
            // an unknown or zero size falls back to the number of bytes kept.
            if (sizeBytes == 0L) {
                sizeBytes = bytes.size.toLong()
            }
            UploadedFileData(
                name = name,
                mimeType = mimeType,
                sizeBytes = sizeBytes,
                content = bytes,
                truncated = truncated,
                uri = uri.toString()
            )
        }
    }

    /**
     * Tells the model about the attachment by name, type and size only; the content itself is
     * reached through the file tools.
     */
    private fun buildUploadedFilePrompt(threadId: String): String? {
        val file = uploadedFiles[threadId] ?: return null
        return buildString {
            appendLine("An uploaded file is available for this chat.")
            appendLine("Name: ${file.name}")
            appendLine("Mime: ${file.mimeType}")
            appendLine("Size: ${file.sizeBytes} bytes")
            append("If it is an image or video, use extractVisionContent for analysis. If it is a document (pdf/docx/txt/md/json/csv), use analyzeDocument. Use readUploadedFile only when the user explicitly requests raw/original content.")
        }
    }

    /**
     * The shared Markdown rules, with the extra prompt appended after a blank line when one is
     * given.
     */
    private fun buildFinalOnlyPrompt(filePrompt: String?): String {
        val base = "Only provide the final result. Do not include reasoning, analysis, or execution steps." +
            " Output must be strict Markdown in a constrained style." +
            " Rules: do not use H1 or H2; use only '###' headings when needed; every heading must be exactly '### ' + title (space required), never '###Title';" +
            " headings must be on their own line and followed by one blank line; keep one blank line between paragraphs;" +
            " each list item must be on its own line using '-' or '1.'; wrap code in triple backticks with a language tag when possible;" +
            " do not output raw HTML except <br> when absolutely needed." +
            " Before sending the final answer, silently self-check and rewrite any invalid Markdown so the final output fully complies."
        return if (!filePrompt.isNullOrBlank()) {
            listOf(base, filePrompt).joinToString("\n\n")
        } else {
            base
        }
    }

    /**
     * Drops the byte content, so the UI gets only the descriptive fields.
     */
    private fun toUi(file: UploadedFileData): UploadedFileUi {
        return UploadedFileUi(
            name = file.name,
            sizeBytes = file.sizeBytes,
            mimeType = file.mimeType,
            uri = file.uri
        )
    }

    /**
     * A blank setting gives null. An id or page URL that reduces to 32 hex digits is used without
     * a network call. Any other text is treated as a page title and searched with an exact-title
     * match.
     */
    private suspend fun resolveNotionParentId(token: String, raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return null
        normalizeNotionId(trimmed)?.let { return it }
        return withContext(Dispatchers.IO) {
            notionClient.searchPageId(token, trimmed, exactTitle = trimmed)
        }
    }

    /**
     * Example: a dashed 36-character id, with or without braces, becomes 32 hex digits. Anything
     * that does not reduce to 32 hex digits gives null.
     */
    private fun normalizeNotionId(raw: String): String? {
        if (raw.isBlank()) return null
        val extracted = extractIdFromUrl(raw) ?: raw
        val cleaned = extracted
            .replace("{", "")
            .replace("}", "")
            .replace("-", "")
            .trim()
        return if (NOTION_ID_REGEX.matches(cleaned)) cleaned else null
    }

    /**
     * Only applies to strings that name one of the two Notion hosts checked. Query and fragment
     * are dropped and the last path segment is taken. For a segment like Page-Title-<id>, the part
     * after the last dash is the id.
     */
    private fun extractIdFromUrl(raw: String): String? {
        if (!raw.contains("notion.so") && !raw.contains("notion.site")) return null
        val pathPart = raw.substringBefore("?").substringBefore("#")
        val tail = pathPart.substringAfterLast("/")
        val suffix = tail.substringAfterLast("-")
        return if (suffix.isNotBlank()) suffix else tail
    }

    private data class DirectExportIntent(
        val type: ExportType
    )

    /**
     * One tool outcome, fed back into buildPlanStepPrompt.
     */
    private data class PlanToolResult(
        val name: String,
        val status: String,
        val output: String
    )

    /**
     * Pair returned by estimateTokens and copied straight into the UI state fields.
     */
    private data class TokenStats(
        val estimatedTokens: Int,
        val contextWindowTokens: Int
    )

    // Sums token usage across several LLM calls; missing counts are treated as zero.
    private class UsageAccumulator {
        private var promptTokens = 0
        private var completionTokens = 0
        private var totalTokens = 0

        /**
         * A null usage from a call adds nothing.
         */
        fun add(usage: LlmUsage?) {
            if (usage == null) return
            promptTokens += usage.promptTokens ?: 0
            completionTokens += usage.completionTokens ?: 0
            totalTokens += usage.totalTokens ?: 0
        }

        fun toUsage(): LlmUsage? {
            // All-zero totals return null, so refreshMessages clears the actual-token fields
            // instead of showing zeros.
            if (promptTokens == 0 && completionTokens == 0 && totalTokens == 0) return null
            return LlmUsage(
                promptTokens = promptTokens,
                completionTokens = completionTokens,
                totalTokens = totalTokens
            )
        }
    }
}
