/*
 * Offers the model an "exportDocxFile" tool and turns its calls into export payloads. definition()
 * publishes the argument schema, and execute() sends the raw JSON arguments through runExport.
 * runExport parses them, picks a title and content, cleans the content with
 * ExportContentExtractor, and returns a result carrying an ExportPayload of type "docx". No file
 * is written here; the payload is handed back in the ToolExecutionResult.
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

class ExportDocxTool(
    private val json: Json,
    private val extractor: ExportContentExtractor
) : ToolHandler {
    override fun definition(): LlmToolDefinition {
        return exportDefinition(name, "Export markdown content to a DOCX file.")
    }

    override suspend fun execute(threadId: String, call: ChatToolCall): ToolExecutionResult {
        return runExport(call.arguments, "docx")
    }

    override val name: String = "exportDocxFile"

    private fun exportDefinition(toolName: String, description: String): LlmToolDefinition {
        // The schema has no "required" list, so every property is optional. The nested "doc"
        // object is an alternative place for the title and body.
        val params = buildJsonObject {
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
        return LlmToolDefinition(
            function = LlmToolFunctionDefinition(
                name = toolName,
                description = description,
                parameters = params
            )
        )
    }

    /**
     * Blank content returns an error before the extractor is called. The extractor gets the title
     * as given, possibly blank. The "document" fallback applies only to the payload title.
     */
    private suspend fun runExport(rawArgs: String, type: String): ToolExecutionResult {
        val args = parseArgs(rawArgs)
        val (title, rawContent) = extractExportPayload(args)
        if (rawContent.isBlank()) {
            return ToolExecutionResult(
                status = "error",
                output = "No content provided for export."
            )
        }
        val extracted = extractor.extract(rawContent, title)
        val payload = ExportPayload(type = type, title = title.ifBlank { "document" }, content = extracted)
        return ToolExecutionResult(
            status = "success",
            output = "Export ready.",
            export = payload
        )
    }

    /**
     * Blank input, malformed JSON and a top-level value that is not an object all give null. For
     * example, "[1]" parses, but jsonObject throws and the catch turns that into null.
     */
    private fun parseArgs(raw: String): JsonObject? {
        if (raw.isBlank()) return null
        return try {
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            null
        }
    }

    // Top-level fields take precedence over the nested "doc" object.
    private fun extractExportPayload(args: JsonObject?): Pair<String, String> {
        if (args == null) return "" to ""
        val doc = args["doc"] as? JsonObject
        // For example, {"content":"","doc":{"bodyMarkdown":"Hi"}} yields "Hi", because a blank
        // top-level value falls back to the nested one.
        val content = readString(args, "content").ifBlank { readString(doc, "bodyMarkdown") }
        val title = readString(args, "title").ifBlank { readString(doc, "title") }
        return title to content
    }

    private fun readString(obj: JsonObject?, key: String): String {
        // A missing object, a missing key or a JSON null all yield "". A number such as 5 yields
        // its text, "5".
        return obj?.get(key)?.jsonPrimitive?.contentOrNull.orEmpty()
    }
}
