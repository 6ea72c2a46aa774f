/*
 * Sends the chat's uploaded file to a configured model and returns that model's analysis as the
 * tool result. execute gets the thread's file, reads an instruction and optional model name from
 * the call's JSON arguments, resolves a model, fetches its API key, uploads the bytes, then makes
 * one non-streaming chat request that refers to the returned file ID. Each failure it checks
 * returns an "error" result instead of continuing.
 */
package com.lorlavan.blackeagleai.domain

import com.lorlavan.blackeagleai.data.network.LlmChatRequest
import com.lorlavan.blackeagleai.data.network.LlmMessage
import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.network.LlmToolFunctionDefinition
import com.lorlavan.blackeagleai.data.network.OpenAiCompatibleClient
import com.lorlavan.blackeagleai.data.network.OpenAiRequestConfig
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.ModelSummary
import com.lorlavan.blackeagleai.data.repo.SettingsRepository

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class AnalyzeDocumentTool(
    private val settingsRepo: SettingsRepository,
    private val modelRepo: ModelRepository,
    private val openAiClient: OpenAiCompatibleClient,
    private val uploadedFileProvider: (String) -> UploadedFileData?,
    private val json: Json
) : ToolHandler {
    override val name: String = "analyzeDocument"

    /**
     * Declares three optional string arguments; none is required, so execute must cope with any of
     * them missing.
     */
    override fun definition(): LlmToolDefinition = LlmToolDefinition(
        function = LlmToolFunctionDefinition(
            name = name,
            description = "Analyze the uploaded document using a document-capable model.",
            parameters = buildJsonObject {
                put("type", JsonPrimitive("object"))
                put("properties", buildJsonObject {
                    put("content", buildJsonObject { put("type", JsonPrimitive("string")) })
                    put("instruction", buildJsonObject { put("type", JsonPrimitive("string")) })
                    put("llmName", buildJsonObject { put("type", JsonPrimitive("string")) })
                })
            }
        )
    )

    override suspend fun execute(threadId: String, call: ChatToolCall): ToolExecutionResult {
        // The file is checked before arguments or models, so a chat with no upload fails without
        // touching repositories or the network.
        val file = uploadedFileProvider(threadId) ?: return ToolExecutionResult("error", "No uploaded file for this chat.")
        if (file.content.isEmpty()) {
            return ToolExecutionResult("error", "Uploaded file is empty.")
        }
        // Blank or malformed arguments give null, which makes every readString below return an
        // empty string.
        val args = parseArgs(call.arguments)
        // content wins over instruction, and if both are blank the default applies; for example
        // {"instruction":"list dates"} yields "list dates".
        val content = readString(args, "content").ifBlank { readString(args, "instruction") }
        val instruction = content.ifBlank { DEFAULT_DOC_INSTRUCTION }
        // A blank llmName becomes null, so resolveModel picks the default model instead of
        // searching for an empty name.
        val llmName = readString(args, "llmName").takeIf { it.isNotBlank() }
        val modelSummary = resolveModel(llmName) ?: return ToolExecutionResult("error", "No document or chat model configured.")
        // hasApiKey is checked first, and getApiKey may still return null, so both paths give the
        // same error.
        if (!modelSummary.hasApiKey) {
            return ToolExecutionResult("error", "Missing API key for document model.")
        }
        val apiKey = modelRepo.getApiKey(modelSummary.config.id)
            ?: return ToolExecutionResult("error", "Missing API key for document model.")
        val requestConfig = OpenAiRequestConfig(
            endpoint = modelSummary.config.endpoint,
            apiKey = apiKey,
            apiType = modelSummary.config.apiType,
            apiVersion = modelSummary.config.apiVersion,
            model = modelSummary.config.model
        )
        // A null file ID stops the tool before settings are read or any chat request is made.
        val fileId = openAiClient.uploadFile(
            requestConfig,
            fileName = file.name,
            mimeType = file.mimeType,
            bytes = file.content,
            purpose = "file-extract"
        ) ?: return ToolExecutionResult("error", "Document upload failed.")
        val settings = settingsRepo.getSettings()
        val modelName = modelSummary.config.model.trim().lowercase()
        // gpt-5 models take no temperature and expect max_completion_tokens instead of max_tokens
        val isGpt5 = modelName.startsWith("gpt-5")
        // Two system messages come before the user instruction: the fixed prompt, then a reference
        // to the uploaded file by its ID.
        val request = LlmChatRequest(
            model = modelSummary.config.model,
            messages = listOf(
                LlmMessage(role = "system", content = DOC_SYSTEM_PROMPT),
                LlmMessage(role = "system", content = "fileid://$fileId"),
                LlmMessage(role = "user", content = instruction)
            ),
            temperature = if (isGpt5) null else settings.temperature,
            max_tokens = if (isGpt5) null else settings.maxTokens,
            max_completion_tokens = if (isGpt5) settings.maxTokens else null,
            stream = false
        )
        val response = openAiClient.callChat(requestConfig, request)
        // Only the first choice is read; no choices or null content become an empty string and so
        // the error below.
        val result = response.choices.firstOrNull()?.message?.content.orEmpty()
        if (result.isBlank()) {
            return ToolExecutionResult("error", "Document analysis returned empty response.")
        }
        return ToolExecutionResult("success", result)
    }

    /**
     * Only one category list is searched: if any document models exist, a chat model named by
     * llmName is not found.
     */
    private suspend fun resolveModel(llmName: String?): ModelSummary? {
        val documentModels = modelRepo.listModels("document")
        val docModels = modelRepo.listModels("doc")
        val chatModels = modelRepo.listModels("chat")
        // Prefer document models, then "doc" models, then fall back to chat models
        val models = documentModels.ifEmpty { docModels.ifEmpty { chatModels } }
        if (models.isEmpty()) return null
        if (!llmName.isNullOrBlank()) {
            // A name matching neither name nor id returns null rather than falling back to the
            // default, so execute reports that no model is configured.
            return models.firstOrNull { it.config.name == llmName || it.config.id == llmName }
        }
        val default = models.firstOrNull { it.config.isDefault }
        // With no default-flagged entry the first listed model is used; models is non-empty here,
        // so first() cannot throw.
        return default ?: models.first()
    }

    /**
     * A non-object value such as an array makes jsonObject throw, which is caught like a parse
     * error and yields null.
     */
    private fun parseArgs(raw: String): JsonObject? {
        if (raw.isBlank()) return null
        return try {
            json.parseToJsonElement(raw).jsonObject
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A missing key, JSON null or non-primitive value reads as an empty string.
     */
    private fun readString(obj: JsonObject?, key: String): String {
        return (obj?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()
    }

    companion object {
        private const val DEFAULT_DOC_INSTRUCTION = "Please analyze this document and summarize the key points."
        private const val DOC_SYSTEM_PROMPT = "You are a document analysis assistant. "
    }
}
