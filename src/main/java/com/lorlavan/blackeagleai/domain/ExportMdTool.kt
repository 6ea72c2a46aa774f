/*
 * Turns a model tool call into a markdown export result. definition() gives the model a
 * JSON-schema parameter object. execute() sends the call's raw argument string through parseArgs,
 * extractExportPayload and runExport. runExport either returns an error when there is no content
 * or wraps the extractor's output in an ExportPayload tagged "md". Besides the injected Json
 * parser and extractor, nothing is kept between calls.
 */
package com.lorlavan.blackeagleai.domain

import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.network.LlmToolFunctionDefinition
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ExportMdTool(
    private val json: Json,
    private val extractor: ExportContentExtractor,
) : ToolHandler {
    override val name: String = "exportMdFile"

    override fun definition(): LlmToolDefinition = exportDefinition(
        name = name,
        description = "Export markdown content to a .md file.",
    )

    override suspend fun execute(threadId: String, call: ChatToolCall): ToolExecutionResult {
        return runExport(rawArgs = call.arguments, type = "md")
    }

    // Arguments accept either top-level content/title or a nested doc object.
    private fun exportDefinition(name: String, description: String): LlmToolDefinition {
        // The schema is rebuilt on every definition() call. Title and content appear both at the
        // top level and inside doc, so either argument shape matches the schema.
        val parameters = buildJsonObject {
            put("type", JsonPrimitive("object"))
            put("properties", buildJsonObject {
                put("doc", buildJsonObject {
                    put("type", JsonPrimitive("object"))
                    put("properties", buildJsonObject {
                        put("title", buildJsonObject { put("type", JsonPrimitive("string")) })
                        put("bodyMarkdown", buildJsonObject { put("type", JsonPrimitive("string")) })
                    })
                })
                put("content", buildJsonObject { put("type", JsonPrimitive("string")) })
                put("title", buildJsonObject { put("type", JsonPrimitive("string")) })
                put("fileName", buildJsonObject { put("type", JsonPrimitive("string")) })
            })
        }
        return LlmToolDefinition(function = LlmToolFunctionDefinition(name, description, parameters))
    }

    /**
     * In the pair, first is the title and second is the content. Content that is blank or only
     * whitespace returns the error before the extractor is called.
     */
    private suspend fun runExport(rawArgs: String, type: String): ToolExecutionResult {
        val payload = extractExportPayload(parseArgs(rawArgs))
        if (payload.second.isBlank()) {
            return ToolExecutionResult(status = "error", output = "No content provided for export.")
        }
        // The extractor gets the raw title, which may still be blank. The "document" fallback
        // applies only to the exported title.
        val markdown = extractor.extract(payload.second, payload.first)
        val title = payload.first.ifBlank { "document" }
        return ToolExecutionResult(
            status = "success",
            output = "Export ready.",
            export = ExportPayload(type = type, title = title, content = markdown),
        )
    }

    /**
     * Returns null for blank input, malformed JSON or JSON that is not an object, because
     * jsonObject throws on non-objects and the catch absorbs that.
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
     * A top-level value wins, and doc is read only when that field is blank. For example,
     * {"content":" ","doc":{"title":"Notes","bodyMarkdown":"# Hi"}} gives the pair "Notes" to "#
     * Hi".
     */
    private fun extractExportPayload(args: JsonObject?): Pair<String, String> {
        if (args == null) return "" to ""
        val doc = args["doc"] as? JsonObject
        val content = args.readString("content").ifBlank { doc.readString("bodyMarkdown") }
        val title = args.readString("title").ifBlank { doc.readString("title") }
        return title to content
    }

    /**
     * A null receiver, a missing key or a JSON null all give an empty string, which lets callers
     * chain ifBlank.
     */
    private fun JsonObject?.readString(key: String): String {
        return this?.get(key)?.jsonPrimitive?.contentOrNull.orEmpty()
    }
}
