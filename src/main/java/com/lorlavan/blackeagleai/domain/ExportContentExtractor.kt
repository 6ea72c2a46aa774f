/*
 * Asks the default chat model to cut a text down to its article body before export, and falls back
 * to the original text whenever that cannot happen. It takes the model and its API key from
 * ModelRepository and the temperature and token limit from SettingsRepository. It then builds a
 * system prompt plus the content as the user message and makes one non-streaming call through
 * OpenAiCompatibleClient. The reply replaces the content only when it is non-blank.
 */
package com.lorlavan.blackeagleai.domain

import com.lorlavan.blackeagleai.data.network.LlmChatRequest
import com.lorlavan.blackeagleai.data.network.LlmMessage
import com.lorlavan.blackeagleai.data.network.OpenAiCompatibleClient
import com.lorlavan.blackeagleai.data.network.OpenAiRequestConfig
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import kotlinx.coroutines.CancellationException

class ExportContentExtractor(
    private val settingsRepo: SettingsRepository,
    private val modelRepo: ModelRepository,
    private val openAiClient: OpenAiCompatibleClient
) {
    /**
     * Every failure path returns the input unchanged, so export never loses text: blank content,
     * no default model, no API key, a call error or an empty reply. Cancellation is passed on.
     */
    suspend fun extract(content: String, title: String): String {
        if (content.isBlank()) return content
        val summary = modelRepo.resolveDefaultChatModel() ?: return content
        // The flag is checked before getApiKey is called, and a null key from getApiKey still
        // falls back to the content.
        if (!summary.hasApiKey) return content
        val apiKey = modelRepo.getApiKey(summary.config.id) ?: return content
        val settings = settingsRepo.getSettings()
        // Trimming and lowercasing make the prefix test case-insensitive, so " GPT-5-mini" becomes
        // "gpt-5-mini" and matches "gpt-5".
        val modelLower = summary.config.model.trim().lowercase()
        // gpt-5 models get no temperature and send the token limit as maxCompletionTokens
        val omitTemperature = modelLower.startsWith("gpt-5")
        val useMaxCompletionTokens = modelLower.startsWith("gpt-5")

        val systemPrompt = buildString {
            appendLine("Extract the main article body only.")
            appendLine("Remove titles, headings, metadata, and any export controls.")
            appendLine("Keep the original language and paragraphs.")
            appendLine("Return only the extracted body text.")
            // The title goes after a blank line as context for the model, and only when it is
            // non-blank.
            if (title.isNotBlank()) {
                appendLine()
                appendLine("Title: $title")
            }
        }
        val request = LlmChatRequest(
            model = summary.config.model,
            messages = listOf(
                LlmMessage(role = "system", content = systemPrompt),
                LlmMessage(role = "user", content = content)
            ),
            temperature = if (omitTemperature) null else settings.temperature,
            max_tokens = if (useMaxCompletionTokens) null else settings.maxTokens,
            max_completion_tokens = if (useMaxCompletionTokens) settings.maxTokens else null,
            stream = false
        )
        val config = OpenAiRequestConfig(
            endpoint = summary.config.endpoint,
            apiKey = apiKey,
            apiType = summary.config.apiType,
            apiVersion = summary.config.apiVersion,
            model = summary.config.model
        )
        return try {
            val response = openAiClient.callChat(config, request)
            // Only the first choice is read, and its text is trimmed, so a missing or
            // whitespace-only reply yields "" and then the original content.
            response.choices.firstOrNull()?.message?.content?.trim().orEmpty()
                .ifBlank { content }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            content
        }
    }
}
