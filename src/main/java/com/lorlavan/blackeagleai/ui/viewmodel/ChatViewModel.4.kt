package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlavan.blackeagleai.data.model.UiThread
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.domain.ChatToolCall
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.state.ExportType
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val threadRepo: ThreadRepository
    private val settingsRepo: SettingsRepository
    private val modelRepo: ModelRepository
    /**
     * Missing keys in incoming JSON are ignored, default values are always written, and null
     * properties are left out rather than written as null.
     */
    private val toolJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val _state: MutableStateFlow<ChatUiState>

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
            // Tries the configured parent page first, then "BlackEagleAI". If both give null, the
            // empty string makes the blank check below reject it.
            val parentId = resolveNotionParentId(settings.notionToken, settings.notionParentPageId)
                ?: resolveNotionParentId(settings.notionToken, "BlackEagleAI")
                ?: ""
            if (parentId.isBlank()) {
                _state.update { it.copy(toastMessage = "Notion parent page id invalid.") }
                return@launch
            }
            // Any exception during the export counts as failure, so the user gets the failure
            // toast.
            val ok = try {
                withContext(Dispatchers.IO) { exportNotionPage(settings, parentId, title, content) }
            } catch (e: Exception) {
                false
            }
            _state.update { it.copy(toastMessage = if (ok) "Notion export done." else "Notion export failed.") }
        }
    }

    fun exportViaTool(type: ExportType, title: String, content: String) {
        // The thread is read before launching, so the call goes to the chat that was active when
        // export was requested.
        val threadId = _state.value.activeThreadId
        if (threadId.isNullOrBlank()) {
            _state.update { it.copy(toastMessage = "No active chat for export.") }
            return
        }
        // This is exhaustive, so a new ExportType will not compile until it is given a tool name
        // here.
        val name = when (type) {
            ExportType.Markdown -> "exportMdFile"
            ExportType.Pdf -> "exportPdfFile"
            ExportType.Docx -> "exportDocxFile"
            ExportType.Notion -> "exportToNotion"
        }
        // JsonPrimitive escapes the text, so quotes or newlines in content stay inside the string,
        // e.g. {"title":"T","content":"a\nb"}.
        val argsJson = toolJson.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("title", JsonPrimitive(title))
                put("content", JsonPrimitive(content))
            }
        )
        val call = ChatToolCall(id = UUID.randomUUID().toString(), name = name, argumentsJson = argsJson)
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

    private fun loadThreads(selectThreadId: String? = null) {
        viewModelScope.launch {
            val threads = threadRepo.listThreads().map {
                UiThread(id = it.id, title = it.title.ifBlank { "New Chat" }, updatedAt = it.updatedAt)
            }
            // A null selectThreadId clears the active thread.
            _state.update { it.copy(threads = threads, activeThreadId = selectThreadId) }
            if (selectThreadId != null) {
                selectThread(selectThreadId)
            }
        }
    }

    internal fun loadModels() {
        viewModelScope.launch {
            val models = modelRepo.listModels("chat")
                val settings = settingsRepo.getSettings()
                // The settings default wins, then the model flagged isDefault, then the first
                // model. An empty list gives null.
                val defaultId = models.firstOrNull { it.config.id == settings.defaultChatModelId }?.config?.id
                    ?: models.firstOrNull { it.config.isDefault }?.config?.id
                    ?: models.firstOrNull()?.config?.id
                // The estimate is redone for the newly chosen model so the counts match the
                // selection.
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

    private companion object

}
