package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorlavan.blackeagleai.data.db.entities.MessageEntity
import com.lorlavan.blackeagleai.data.model.MessageMetaCodec
import com.lorlavan.blackeagleai.data.model.UiMessage
import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.repo.ModelSummary
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.state.ExportType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val threadRepo: ThreadRepository
    private val settingsRepo: SettingsRepository
    private val _state: MutableStateFlow<ChatUiState>

    private suspend fun refreshMessages(threadId: String, usage: UsageAccumulator?) {
        // Only up to 200 messages are loaded, and both the display and the token estimate use this
        // list.
        val msgs = threadRepo.listMessages(threadId, limit = 200).map { it.toUiMessage() }
        val tokenStats = estimateTokens(msgs, _state.value.selectedModelId, _state.value.models)
        // A null usage clears the prompt, completion and total token fields.
        val usageSummary = usage?.toUsage()
        _state.update {
            it.copy(
                messages = msgs,
                isSending = false,
                estimatedTokens = tokenStats.estimatedTokens,
                contextWindowTokens = tokenStats.contextWindowTokens,
                promptTokens = usageSummary?.promptTokens,
                completionTokens = usageSummary?.completionTokens,
                totalTokens = usageSummary?.totalTokens
            )
        }
    }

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

    private fun estimateTokens(
        messages: List<UiMessage>,
        modelId: String,
        models: List<ModelSummary>
    ): TokenStats {
        // Each character adds one to the count, e.g. 10 characters give (10 + 3) / 4 = 3 tokens.
        // The context window is 0 when no model matches modelId or its config is null.
        var totalChars = 0
        for (m in messages) totalChars += m.content.length
        // Rough estimate of about four characters per token, rounded up.
        val estimatedTokens = if (totalChars > 0) ((totalChars + 3) / 4) else 0
        val contextWindow = models.firstOrNull { it.config?.id == modelId }?.config?.contextWindowTokens ?: 0
        return TokenStats(estimatedTokens = estimatedTokens, contextWindowTokens = contextWindow)
    }

    private suspend fun updateThreadTitleIfNeeded(threadId: String, content: String) {
        val thread = threadRepo.getThread(threadId) ?: return
        val currentTitle = thread.title.trim()
        // deriveTitle returns "New Chat" for blank content, so a later message can still replace
        // that title.
        if (currentTitle.isNotBlank() && currentTitle != "New Chat") return
        val title = deriveTitle(content)
        threadRepo.updateTitle(threadId, title)
        // This reloads the thread list so the new title shows up.
        loadThreads(threadId)
    }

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
            // readUploadedFile is offered only when the input asks for raw or original content.
            // webSearch is offered only when a non-blank Serper key is set, whichever branch runs.
            toolDefs.filter {
                it.function.name != "readUploadedFile" && (hasWebSearchKey || it.function.name != "webSearch")
            }
        }
    }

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
        // This is a substring match on the lowercased input, so "original" already covers
        // "original text".
        for (keyword in keywords) {
            if (text.contains(keyword)) return true
        }
        return false
    }

    private fun isLikelyEnglishInput(text: String): Boolean {
        // Only the basic CJK block is checked. Input with Latin letters and no such character
        // counts as English.
        val hasCjk = Regex("[\\u4e00-\\u9fff]").containsMatchIn(text)
        val hasLatin = Regex("[A-Za-z]").containsMatchIn(text)
        return hasLatin && !hasCjk
    }

    private fun dropPendingAssistant(messages: List<UiMessage>): List<UiMessage> {
        // Strips all trailing empty assistant placeholders.
        return messages.dropLastWhile { it.role == "assistant" && it.content.isBlank() }
    }

    private fun deriveTitle(content: String): String {
        // Runs of newlines become single spaces, and the title is cut to 40 characters.
        val cleaned = content.trim().replace(Regex("\n+"), " ")
        if (cleaned.isBlank()) return "New Chat"
        return cleaned.take(40)
    }

    private fun parseDirectExportIntent(input: String): DirectExportIntent? {
        val text = input.trim()
        if (text.isBlank()) return null
        val lower = text.lowercase()
        val exportHints = listOf("导出", "输出", "保存", "另存", "生成文件", "download", "export", "save")
        // Without an export or save word, nothing is treated as an export request, even if a
        // format name appears.
        if (exportHints.none { lower.contains(it) }) return null

        val type = when {
            // The order of these branches sets precedence. Word or doc terms win over pdf, and pdf
            // wins over markdown. Every test is a plain substring match, so "md" or "doc" inside a
            // longer word also counts. When no format is named, the result is Docx.
            lower.contains("word") || lower.contains("docx") || lower.contains("doc") || lower.contains("文档") || lower.contains("文字档") -> ExportType.Docx
            lower.contains("pdf") -> ExportType.Pdf
            lower.contains("markdown") || lower.contains("md") -> ExportType.Markdown
            lower.contains("notion") -> ExportType.Notion
            else -> ExportType.Docx
        }

        return DirectExportIntent(type = type)
    }

    private fun buildExportRoutingPrompt(userCommand: String): String? {
        val intent = parseDirectExportIntent(userCommand) ?: return null
        // Tool results and tool-call messages are left out, and only the last 18 remain. The index
        // below is 1-based, with the newest last.
        val candidates = _state.value.messages
            .filter { it.role == "assistant" }
            .filter { it.content.isNotBlank() }
            .filter { msg ->
                val kind = msg.meta?.kind
                kind != "tool" && kind != "tool_calls"
            }
            .takeLast(18)
        // With no candidate there is nothing to route, so the caller gets null.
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
}
