/*
 * Exposes an LLM tool that sends markdown content to Notion as a new page. The model gets a JSON
 * schema from definition() and later calls execute() with a JSON argument string, which is parsed
 * into a title and content. The content is passed through the content extractor, and the parent
 * page is resolved from settings. Then exportPage runs on the IO dispatcher. Every failure path
 * returns an "error" ToolExecutionResult with a short message instead of throwing.
 */
package com.lorlavan.blackeagleai.domain

import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.network.LlmToolFunctionDefinition
import com.lorlavan.blackeagleai.data.network.NotionApiClient
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ExportToNotionTool(
    private val settingsRepo: SettingsRepository,
    private val notionClient: NotionApiClient,
    private val json: Json,
    private val extractor: ExportContentExtractor
) : ToolHandler {
    override val name = "exportToNotion"

    /**
     * Schema declares two string properties, and only "content" is required, so the model may
     * leave out the title.
     */
    override fun definition(): LlmToolDefinition {
        val parameters = buildJsonObject {
            put("type", JsonPrimitive("object"))
            put(
                "properties",
                buildJsonObject {
                    put("title", buildJsonObject { put("type", JsonPrimitive("string")) })
                    put("content", buildJsonObject { put("type", JsonPrimitive("string")) })
                }
            )
            put("required", JsonArray(listOf(JsonPrimitive("content"))))
        }
        return LlmToolDefinition(
            function = LlmToolFunctionDefinition(
                name = name,
                description = "Export markdown content to Notion.",
                parameters = parameters
            )
        )
    }

    /**
     * Checks run in order: the token, then the content, then the parent id. Each check stops with
     * an error before any Notion export call is made.
     */
    override suspend fun execute(threadId: String, call: ChatToolCall): ToolExecutionResult {
        val args = parseArgs(call.arguments)
        val settings = settingsRepo.getSettings()
        if (settings.notionToken.isBlank()) {
            return ToolExecutionResult("error", "Notion settings missing.")
        }
        // A missing, blank or whitespace-only title becomes "Untitled", and that fallback is also
        // the title sent to the extractor.
        val title = args?.get("title")?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            .ifBlank { "Untitled" }
        val content = args?.get("content")?.jsonPrimitive?.contentOrNull.orEmpty()
        if (content.isBlank()) {
            return ToolExecutionResult("error", "No content provided.")
        }

        val extracted = extractor.extract(content, title)

        // Configured id or URL first, then a page search by that value, then by the default title.
        val parentInput = settings.notionParentPageId.trim()
        val parentId = normalizeNotionId(parentInput)
            ?: resolveParentId(settings.notionToken, parentInput)
            ?: resolveParentId(settings.notionToken, DEFAULT_PARENT_TITLE)
            ?: ""
        // Reached when the configured value is not an id, neither search finds a page, and the
        // chain falls through to the empty string.
        if (parentId.isBlank()) {
            return ToolExecutionResult("error", "Notion parent page id invalid.")
        }

        return try {
            val ok = withContext(Dispatchers.IO) {
                notionClient.exportPage(settings.notionToken, parentId, title, extracted)
            }
            // A false return and a thrown exception both map to "error"; only the exception path
            // adds its message.
            if (ok) {
                ToolExecutionResult("success", "Notion export done.")
            } else {
                ToolExecutionResult("error", "Notion export failed.")
            }
        } catch (e: Exception) {
            ToolExecutionResult("error", "Notion export failed: ${e.message ?: "unknown error"}")
        }
    }

    /**
     * Blank input, malformed JSON, or JSON that is not an object all yield null, and execute then
     * reports "No content provided."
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
     * Input that already normalizes to an id is returned without a network call; otherwise the
     * trimmed text is used for both searchPageId arguments.
     */
    private suspend fun resolveParentId(token: String, input: String): String? {
        val trimmed = input.trim()
        if (trimmed.isBlank()) return null
        normalizeNotionId(trimmed)?.let { return it }
        return withContext(Dispatchers.IO) {
            notionClient.searchPageId(token, trimmed, trimmed)
        }
    }

    /**
     * Example: "12345678-90ab-cdef-1234-567890abcdef" loses its four dashes, leaving 32 hex
     * characters, which match the pattern.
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

    // Notion page URLs end in a slug whose last dash-separated part is the page id.
    private fun extractIdFromUrl(raw: String): String? {
        // Non-Notion input returns null, so normalizeNotionId cleans the raw string itself.
        if (!raw.contains("notion.so") && !raw.contains("notion.site")) return null
        val path = raw.substringBefore("?").substringBefore("#")
        val tail = path.substringAfterLast("/")
        // For a path ending "My-Page-<32 hex>", this takes the hex part. If the tail has no dash,
        // the whole tail is returned.
        val afterDash = tail.substringAfterLast("-")
        return afterDash.takeIf { it.isNotBlank() } ?: tail
    }

    companion object {
        private const val DEFAULT_PARENT_TITLE = "BlackEagleAI"
        /**
         * Only applied after braces and dashes are removed, so both the dashed and plain id forms
         * are accepted.
         */
        private val NOTION_ID_REGEX = Regex("^[0-9a-fA-F]{32}$")
    }
}
