package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlavan.blackeagleai.data.db.DatabaseProvider
import com.lorlavan.blackeagleai.data.model.UiThread
import com.lorlavan.blackeagleai.data.network.DeviceApiClient
import com.lorlavan.blackeagleai.data.network.HttpClientProvider
import com.lorlavan.blackeagleai.data.network.NotionApiClient
import com.lorlavan.blackeagleai.data.network.OpenAiCompatibleClient
import com.lorlavan.blackeagleai.data.network.SerperApiClient
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.data.security.SecureStore
import com.lorlavan.blackeagleai.domain.ChatEngine
import com.lorlavan.blackeagleai.domain.ToolRunner
import com.lorlavan.blackeagleai.domain.UploadedFileData
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.util.ModelEvents
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    private companion object {
        private const val DEFAULT_PARENT_TITLE = "BlackEagleAI"

        @Deprecated("Do not use")
        const val FINAL_ONLY_PROMPT = "Only provide the final result. Do not include reasoning, analysis, or execution steps. Output must be strict Markdown in a constrained style. Rules: do not use H1 or H2; use only '###' headings when needed; every heading must be exactly '### ' + title (space required), never '###Title'; headings must be on their own line and followed by one blank line; keep one blank line between paragraphs; each list item must be on its own line using '-' or '1.'; wrap code in triple backticks with a language tag when possible; do not output raw HTML except <br> when absolutely needed. Before sending the final answer, silently self-check and rewrite any invalid Markdown so the final output fully complies."

        private const val MARKDOWN_RULES = "Output must be strict Markdown in a constrained style. Rules: do not use H1 or H2; use only '###' headings when needed; every heading must be exactly '### ' + title (space required), never '###Title'; headings must be on their own line and followed by one blank line; keep one blank line between paragraphs; each list item must be on its own line using '-' or '1.'; wrap code in triple backticks with a language tag when possible; do not output raw HTML except <br> when absolutely needed. Before sending the final answer, silently self-check and rewrite any invalid Markdown so the final output fully complies."

        @Deprecated("Do not use")
        const val PLAN_STEP_PROMPT = "Output only a JSON object in the form {\"result\":\"...\"}. Do not include reasoning, analysis, or execution steps. Do not wrap in code fences."

        /**
         * Matches exactly 32 hex digits with no dashes, in either letter case.
         */
        private val NOTION_ID_REGEX = Regex("^[0-9a-fA-F]{32}\$")
    }

    private val logTag = "ChatViewModel"
    private val appContext = app
    private val maxToolIterations = 6
    /**
     * 180,000 ms is a three-minute budget for the whole tool loop.
     */
    private val maxToolLoopMillis = 180_000L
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
    private val toolRunner = ToolRunner(app, settingsRepo, notionClient, serperClient, ::toolRunnerCallback, modelRepo, openAiClient, deviceApiClient)
    private val toolJson = Json { encodeDefaults = true }
    private val engine = ChatEngine(app, threadRepo, modelRepo, settingsRepo, openAiClient)

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state
    private var streamJob: Job? = null
    private var planJob: Job? = null
    /**
     * Uploaded files are kept only in memory, keyed by thread id, so they are lost when this
     * ViewModel is cleared. Deleting a thread drops its entry.
     */
    private val uploadedFiles = mutableMapOf<String, UploadedFileData>()
    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes (25 MiB).
     */
    private val maxUploadBytes = 25 * 1024 * 1024

    init {
        loadThreads()
        loadModels()
        // The collector lives as long as viewModelScope and reloads models on every update event,
        // not just the first.
        viewModelScope.launch {
            ModelEvents.updates.collect {
                loadModels()
            }
        }
    }

    /**
     * Typing clears any shown error, so a stale error does not outlive the next edit.
     */
    fun updateInput(value: String) {
        _state.update {
            if (!it.error.isNullOrBlank()) it.copy(input = value, error = null) else it.copy(input = value)
        }
    }

    /**
     * Resets only per-conversation fields. The thread list and model selection stay as they are,
     * and uploadedFiles keeps entries for other threads.
     */
    fun createThread() {
        _state.update {
            it.copy(
                activeThreadId = null,
                messages = emptyList(),
                input = "",
                error = null,
                streamingContent = null,
                attachedFile = null,
                contextUsedTokens = 0,
                contextWindowTokens = 0,
                planSteps = emptyList(),
                planAgent = null,
                planStatus = null,
                planResult = null,
                planError = null
            )
        }
    }

    fun selectThread(threadId: String) {
        viewModelScope.launch {
            // At most 200 messages are loaded, so the token estimate below covers only those.
            val entities = threadRepo.listMessages(threadId, 200)
            val messages = entities.map { toUiMessage(it) }
            // The estimate uses the model selected at this moment. A later model change does not
            // recompute it here.
            val tokens = estimateTokens(messages, _state.value.selectedModelId, _state.value.models)
            // Restores the attachment this thread had, or clears it when there is none.
            val uploaded = uploadedFiles[threadId]
            val attached = uploaded?.toUi()
            _state.update {
                it.copy(
                    activeThreadId = threadId,
                    messages = messages,
                    error = null,
                    contextUsedTokens = tokens.estimatedTokens,
                    contextWindowTokens = tokens.contextWindowTokens,
                    attachedFile = attached,
                    planAgent = null,
                    planStatus = null,
                    planResult = null,
                    planError = null
                )
            }
        }
    }

    fun deleteThread(threadId: String) {
        viewModelScope.launch {
            threadRepo.deleteThread(threadId)
            uploadedFiles.remove(threadId)
            // This is read after the suspending delete, so it compares against whatever thread is
            // active by then.
            val removedActive = _state.value.activeThreadId == threadId
            val threads = threadRepo.listThreads().map {
                // Threads with blank titles are listed as "New Chat".
                UiThread(it.id, it.title.ifBlank { "New Chat" }, it.updatedAt)
            }
            _state.update {
                if (removedActive) {
                    // This matches the reset in createThread, plus the refreshed thread list, so
                    // the UI never points at a deleted thread.
                    it.copy(
                        threads = threads,
                        activeThreadId = null,
                        messages = emptyList(),
                        input = "",
                        error = null,
                        streamingContent = null,
                        attachedFile = null,
                        contextUsedTokens = 0,
                        contextWindowTokens = 0,
                        planSteps = emptyList(),
                        planAgent = null,
                        planStatus = null,
                        planResult = null,
                        planError = null
                    )
                } else {
                    // Deleting a thread that is not open only refreshes the list and leaves the
                    // open conversation untouched.
                    it.copy(threads = threads)
                }
            }
        }
    }

}
