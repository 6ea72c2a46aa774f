/*
 * Exposes web search as a tool the model can call. definition() advertises a parameter schema that
 * requires only a query, and execute() reads the call's JSON arguments, picks an API key, queries
 * the Serper client and renders the hits as numbered text lines. Bad input, a missing key and
 * search exceptions all come back as an "error" result rather than being thrown.
 */
package com.lorlavan.blackeagleai.domain

import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.network.LlmToolFunctionDefinition
import com.lorlavan.blackeagleai.data.network.SerperApiClient
import com.lorlavan.blackeagleai.data.network.SerperResult
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class WebSearchTool(
    private val settingsRepo: SettingsRepository,
    private val serperClient: SerperApiClient,
    private val json: Json
) : ToolHandler {
    /**
     * The same value is sent as the function name in definition(), so the two always match.
     */
    override val name = "webSearch"

    override fun definition(): LlmToolDefinition {
        val parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("query") { put("type", "string") }
                putJsonObject("numResults") { put("type", "integer") }
                putJsonObject("apiKey") { put("type", "string") }
            }
            // Only query is required; execute() supplies a default for numResults and falls back
            // to the stored key for apiKey.
            putJsonArray("required") { add("query") }
        }
        return LlmToolDefinition(
            function = LlmToolFunctionDefinition(
                name = name,
                description = "Search the web via Serper (serper.dev).",
                parameters = parameters
            )
        )
    }

    override suspend fun execute(threadId: String, call: ChatToolCall): ToolExecutionResult {
        val args = parseArgs(call.arguments)
        val settings = settingsRepo.getSettings()

        // A missing query field or arguments that could not be parsed become an empty string, so
        // they lead to the empty-query error.
        val query = (args?.get("query")?.jsonPrimitive?.contentOrNull ?: "").trim()
        if (query.isBlank()) {
            return ToolExecutionResult("error", "Search query is empty.")
        }

        // A key passed in the call arguments takes precedence over the configured one.
        val configuredKey = settings.serperApiKey.trim()
        val argKey = args?.get("apiKey")?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val apiKey = if (argKey.isNotBlank()) argKey else configuredKey
        if (apiKey.isBlank()) {
            return ToolExecutionResult("error", "Web search API key not configured.")
        }

        // Defaults to 5 and is clamped to 1..10 on the call below, so 25 becomes 10 and 0 becomes
        // 1.
        val numResults = args?.get("numResults")?.jsonPrimitive?.intOrNull ?: 5

        return try {
            val results = serperClient.search(apiKey, query, numResults.coerceIn(1, 10))
            if (results.isEmpty()) {
                // This returns from execute directly, reporting an empty result list as a success
                // rather than an error.
                return ToolExecutionResult("success", "No results found.")
            }
            // Blank fields are dropped from the line; for example, a second result with a blank
            // title, snippet "x" and a blank link gives "2. Result 2 - x".
            val content = results.mapIndexed { index, result: SerperResult ->
                val title = result.title.takeIf { it.isNotBlank() } ?: "Result ${index + 1}"
                val snippet = result.snippet.takeIf { it.isNotBlank() }?.let { " - $it" }.orEmpty()
                val link = result.link.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                "${index + 1}. $title$snippet$link"
            }.joinToString("\n")
            ToolExecutionResult("success", content)
        } catch (e: Exception) {
            // The exception message goes back as the tool output, with fixed text when the message
            // is null.
            ToolExecutionResult("error", e.message ?: "Web search failed.")
        }
    }

    private fun parseArgs(raw: String): JsonObject? {
        // A null return makes every argument lookup fall back to its default or error path.
        if (raw.isBlank()) return null
        return try {
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            null
        }
    }
}
