package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorlavan.blackeagleai.data.model.UiMessage
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.domain.ChatToolCall
import com.lorlavan.blackeagleai.domain.ToolExecutionResult
import com.lorlavan.blackeagleai.domain.ToolRunner
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.state.ExportType
import com.lorlavan.blackeagleai.ui.state.PendingExportState
import com.lorlavan.blackeagleai.ui.state.PlanStepState
import com.lorlavan.blackeagleai.ui.util.MarkdownNormalizer
import com.lorlavan.blackeagleai.util.Time
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val threadRepo = ThreadRepository()
    private val toolRunner = ToolRunner()
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    private suspend fun executeToolCallsForPlan(
        threadId: String,
        toolCalls: List<ChatToolCall>
    ): List<PlanToolResult> {
        val results = mutableListOf<PlanToolResult>()
        toolCalls.forEach { call ->
            val toolLabel = toolStatusLabel(call.name)
            // The label is shown before the call and removed after it. distinct() keeps a repeated
            // label from appearing twice.
            _state.update {
                it.copy(
                    runningTools = (it.runningTools + toolLabel).distinct()
                )
            }
            // A failing tool becomes an "error" result instead of ending the loop, so later calls
            // still run and the prompt still lists every call in order.
            val result = try {
                toolRunner.execute(threadId, call)
            } catch (e: Exception) {
                ToolExecutionResult("error", e.message ?: "Tool failed.")
            }
            results += PlanToolResult(call.name, result.status, result.output)
            // The pending export is replaced only when the tool returned an export payload with a
            // recognised type. Otherwise the previous pending export is kept, so a later
            // non-export tool does not clear it.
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
                // The label is removed by value. Any other entry with the same label is removed at
                // the same time.
                current.copy(
                    runningTools = current.runningTools.filterNot { it == toolLabel },
                    pendingExport = pending
                )
            }
        }
        return results
    }

    private fun formatErrorMessage(raw: String?): String {
        val message = raw?.trim().orEmpty()
        // Null, empty and whitespace-only errors all get the generic text.
        if (message.isBlank()) return "Request failed."
        if (isRiskControlError(message)) {
            return "Request blocked by provider risk control. Try rephrasing the prompt or switching model/provider settings."
        }
        return message
    }

    /**
     * Matching is case-insensitive substring search, so any provider error text containing these
     * words counts, including just "safety".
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
     * Unrecognised types return null, and the caller then keeps the existing pending export.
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

    private fun buildPlanStepPrompt(
        goal: String,
        step: PlanStepState,
        previousOutputs: List<String>,
        isLastStep: Boolean,
        toolResults: List<PlanToolResult>
    ): String {
        // One language check on goal plus instruction picks every header, so the whole prompt is
        // written in a single language.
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

        // Only the last three outputs are included, numbered 1 to 3 within that window rather than
        // by their original step index.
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
                // Non-final steps ask for the same {"result"} JSON that selectPlanSystemPrompt
                // requires. Only the final step asks for free-form output.
                appendLine(if (isLastStep) finalInstruction else jsonInstruction)
            } else {
                appendLine("你在执行一个多步任务。")
                // Chinese labels already end in a full-width colon, so no space is added.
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

    private fun selectPlanSystemPrompt(isLastStep: Boolean): String {
        return if (isLastStep) {
            "Only provide the final result. Do not include reasoning, analysis, or execution steps. Output must be strict Markdown in a constrained style. Rules: do not use H1 or H2; use only '###' headings when needed; every heading must be exactly '### ' + title (space required), never '###Title'; headings must be on their own line and followed by one blank line; keep one blank line between paragraphs; each list item must be on its own line using '-' or '1.'; wrap code in triple backticks with a language tag when possible; do not output raw HTML except <br> when absolutely needed. Before sending the final answer, silently self-check and rewrite any invalid Markdown so the final output fully complies."
        } else {
            "Output only a JSON object in the form {\"result\":\"...\"}. Do not include reasoning, analysis, or execution steps. Do not wrap in code fences."
        }
    }

    /**
     * Newlines collapse to single spaces so each entry fits on one numbered line. The cap applies
     * after trimming, so a 1000-char value becomes its first 800 chars plus "...", 803 in total.
     */
    private fun trimForPlanContext(value: String, maxChars: Int = 800): String {
        val cleaned = value.trim().replace(Regex("\n+"), " ")
        return if (cleaned.length > maxChars) cleaned.take(maxChars) + "..." else cleaned
    }

    private suspend fun addFinalPlanMessage(threadId: String, outputs: List<String>) {
        // Uses the latest non-blank output. If there is none, "Done." is posted.
        val last = outputs.lastOrNull { it.isNotBlank() }.orEmpty()
        val normalized = MarkdownNormalizer.normalize(last.ifBlank { "Done." })
        // The message is saved before the UI list changes. If saving throws, the state is left
        // unchanged.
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

}
