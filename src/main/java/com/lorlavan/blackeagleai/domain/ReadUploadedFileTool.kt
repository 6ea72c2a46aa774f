/*
 * Exposes the chat thread's uploaded file to the model as a tool that returns the file's raw
 * bytes, either as UTF-8 text or as Base64. definition() advertises the accepted JSON arguments.
 * execute() first fetches the file for the thread through the injected provider and rejects files
 * that are missing, empty, images or videos. It then refuses unless raw content was explicitly
 * requested, cuts the bytes to maxBytes and wraps them in a header plus a fenced block. Every
 * failure comes back as an error result, not an exception.
 */
package com.lorlavan.blackeagleai.domain

import android.util.Base64

import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.network.LlmToolFunctionDefinition

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ReadUploadedFileTool(
    private val uploadedFileProvider: (String) -> UploadedFileData?,
    private val json: Json
) : ToolHandler {
    override val name: String = "readUploadedFile"

    /**
     * The schema marks no property as required, so the model may send any subset, including none.
     */
    override fun definition(): LlmToolDefinition {
        val params: JsonObject = buildJsonObject {
            put("type", JsonPrimitive("object"))
            put("properties", buildJsonObject {
                put("mode", buildJsonObject {
                    put("type", JsonPrimitive("string"))
                    put("description", JsonPrimitive("text or base64"))
                })
                put("maxBytes", buildJsonObject { put("type", JsonPrimitive("integer")) })
                put("includeRaw", buildJsonObject { put("type", JsonPrimitive("boolean")) })
                put("purpose", buildJsonObject {
                    put("type", JsonPrimitive("string"))
                    put("description", JsonPrimitive("use 'raw' when user requests original content"))
                })
            })
        }
        val function = LlmToolFunctionDefinition(
            name = name,
            description = "Read the uploaded file raw content. Use only when the user explicitly asks for the original text.",
            parameters = params
        )
        return LlmToolDefinition(
            function = function
        )
    }

    override suspend fun execute(threadId: String, call: ChatToolCall): ToolExecutionResult {
        val file = uploadedFileProvider(threadId)
            ?: return ToolExecutionResult(status = "error", output = "No uploaded file for this chat.")
        if (file.content.isEmpty()) {
            return ToolExecutionResult(status = "error", output = "Uploaded file is empty.")
        }

        return when {
            // This media check runs before arguments are parsed, so image and video files get this
            // error whatever the call asked for.
            file.mimeType.startsWith("image/") || file.mimeType.startsWith("video/") -> {
                ToolExecutionResult(
                    status = "error",
                    output = "Media raw content is not available. Use extractVisionContent for analysis."
                )
            }
            else -> {
                val args = parseArgs(call.arguments)
                // Missing or non-primitive values become empty strings, and lowercasing lets "RAW"
                // or "Text" match.
                val mode = readString(args, "mode").lowercase()
                val purpose = readString(args, "purpose").lowercase()
                // The primitive's content is compared, so both JSON true and the string "true"
                // (any case) count.
                val includeRaw = args?.get("includeRaw")?.jsonPrimitive?.contentOrNull
                // Either signal is enough: includeRaw=false with purpose "raw" still passes, while
                // no arguments at all fail.
                val wantsRaw = includeRaw?.equals("true", ignoreCase = true) == true || purpose == "raw"
                if (!wantsRaw) {
                    return ToolExecutionResult(
                        status = "error",
                        output = "Raw file content was not requested. Use analyzeDocument for analysis or set includeRaw=true with purpose='raw'."
                    )
                }
                val maxBytes = args?.get("maxBytes")?.jsonPrimitive?.intOrNull
                // Null maxBytes means the whole content, and values below 1 become 1. With 250
                // bytes, maxBytes 100 keeps the first 100 and maxBytes -5 keeps 1 byte.
                val safeLimit = (maxBytes ?: file.content.size).coerceAtLeast(1)
                val slice = if (file.content.size > safeLimit) {
                    file.content.copyOfRange(0, safeLimit)
                } else {
                    file.content
                }

                // Mode "text" forces text and "base64" forces Base64. Any other mode falls back to
                // the MIME type, so an empty mode with application/json gives text.
                val preferText = mode == "text" ||
                    (mode != "base64" && (
                        file.mimeType.startsWith("text/") ||
                            file.mimeType.contains("json") ||
                            file.mimeType.contains("xml")
                        ))
                val contentText = if (preferText) {
                    // Because slicing is by bytes, a multibyte character at the cut may decode to
                    // a replacement character.
                    runCatching { String(slice, Charsets.UTF_8) }.getOrDefault("(failed to decode as UTF-8)")
                } else {
                    // NO_WRAP keeps the encoding on one line inside the fence.
                    Base64.encodeToString(slice, Base64.NO_WRAP)
                }

                val output = buildString {
                    appendLine("File: ${file.name}")
                    appendLine("Mime: ${file.mimeType}")
                    // This reports sizeBytes from the file data, not the length of the bytes
                    // actually held.
                    appendLine("Size: ${file.sizeBytes} bytes")
                    // The note shows if the provider already flagged truncation or if maxBytes
                    // shortened the slice.
                    if (file.truncated || slice.size < file.content.size) {
                        appendLine("Note: content truncated to ${slice.size} bytes")
                    }
                    if (preferText) {
                        appendLine("Content:")
                        appendLine("```")
                        appendLine(contentText)
                        append("```")
                    } else {
                        appendLine("Content (base64):")
                        appendLine("```")
                        appendLine(contentText)
                        append("```")
                    }
                }
                ToolExecutionResult(status = "success", output = output)
            }
        }
    }

    /**
     * Blank, malformed or non-object JSON gives null, which later reads as every argument absent
     * and so fails the raw check.
     */
    private fun parseArgs(raw: String): JsonObject? {
        if (raw.isBlank()) return null
        return runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
    }

    private fun readString(obj: JsonObject?, key: String): String {
        return obj?.get(key)?.jsonPrimitive?.contentOrNull.orEmpty()
    }
}
