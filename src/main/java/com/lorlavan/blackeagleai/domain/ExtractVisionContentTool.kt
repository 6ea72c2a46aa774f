/*
 * Implements a tool that sends one image or video to a vision-capable chat model and returns the
 * model's text answer. The call's JSON arguments supply media URLs, an instruction and an optional
 * model name. Only http, https or data URLs are kept; when none remain, the thread's uploaded file
 * is size-checked and encoded as a base64 data URL. A model is then picked from the repository's
 * "vision" list, its API key is fetched, and a single user message with the instruction and one
 * media part goes through the OpenAI-compatible client. If that request fails with an error
 * message suggesting the endpoint rejects multimodal content, it is retried once as plain text,
 * and missing inputs and request failures are returned as "error" results rather than thrown.
 */
package com.lorlavan.blackeagleai.domain

import android.util.Base64

import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.network.LlmToolFunctionDefinition
import com.lorlavan.blackeagleai.data.network.OpenAiCompatibleClient
import com.lorlavan.blackeagleai.data.network.OpenAiRequestConfig
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.ModelSummary
import com.lorlavan.blackeagleai.data.repo.SettingsRepository

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ExtractVisionContentTool(
    private val settingsRepo: SettingsRepository,
    private val modelRepo: ModelRepository,
    private val openAiClient: OpenAiCompatibleClient,
    private val uploadedFileProvider: (String) -> UploadedFileData?,
    private val json: Json
) : ToolHandler {
    override val name: String = "extractVisionContent"

    override fun definition(): LlmToolDefinition {
        return LlmToolDefinition(
            function = LlmToolFunctionDefinition(
                name = name,
                description = "Analyze an image or video using a vision model (imageUrl/videoUrl).",
                parameters = buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("imageUrl", buildJsonObject { put("type", "string") })
                        put("videoUrl", buildJsonObject { put("type", "string") })
                        put("instruction", buildJsonObject { put("type", "string") })
                        put("llmName", buildJsonObject { put("type", "string") })
                    })
                }
            )
        )
    }

    override suspend fun execute(threadId: String, call: ChatToolCall): ToolExecutionResult {
        // Blank or malformed arguments, or JSON that is not an object, give null here, and
        // readString on null yields an empty string, so execute falls through to the uploaded-file
        // path instead of failing.
        val args = parseArgs(call.arguments)
        val instruction = args.readString("instruction").ifBlank { "Describe the media and extract key information." }
        // A blank name becomes null so that resolveModel picks the default vision model rather
        // than matching by name.
        val llmNameArg = args.readString("llmName").ifBlank { null }

        var imageUrl = args.readString("imageUrl")
        var videoUrl = args.readString("videoUrl")
        // Only http, https and data URLs survive; anything else, such as a bare path or a content
        // or file URI, is cleared so that the uploaded file can be used instead.
        if (!imageUrl.isRemoteOrDataUrl()) {
            imageUrl = ""
        }
        if (!videoUrl.isRemoteOrDataUrl()) {
            videoUrl = ""
        }
        if (imageUrl.startsWith("content://") || imageUrl.startsWith("file://")) {
            imageUrl = ""
        }
        if (videoUrl.startsWith("content://") || videoUrl.startsWith("file://")) {
            videoUrl = ""
        }
        // The uploaded file is consulted only when neither argument gave a usable URL, so a usable
        // URL always takes priority over an upload.
        if (imageUrl.isBlank() && videoUrl.isBlank()) {
            val uploaded = uploadedFileProvider(threadId) ?: return ToolExecutionResult(
                status = "error",
                output = "No image or video provided."
            )
            val mime = uploaded.mimeType.lowercase()
            val fileName = uploaded.name.lowercase()
            // Either the MIME prefix or a known extension is enough, so a file named clip.MOV with
            // MIME application/octet-stream is still treated as video.
            val isVideo = mime.startsWith("video/") || fileName.matches(Regex(".*\\.(mp4|mov|avi|mkv|webm|flv|mpeg|mpg)$"))
            val isImage = mime.startsWith("image/") || fileName.matches(Regex(".*\\.(png|jpg|jpeg|gif|bmp|webp|svg|heic|tiff|tif)$"))
            // Video is tested first, so a file that matches both tests, for example MIME image/png
            // with the name a.mp4, is sent as video.
            if (isVideo) {
                // Both limits are 8 * 1024 * 1024 = 8,388,608 raw bytes; the resulting data URL is
                // about a third larger, since base64 turns every 3 bytes into 4 characters.
                if (uploaded.content.size > MAX_VIDEO_BYTES) {
                    return ToolExecutionResult(
                        status = "error",
                        output = "Video too large for vision analysis."
                    )
                }
                // For the clip.MOV example, deriveVideoMime falls back to the extension, so the
                // URL starts with data:video/quicktime;base64, followed by the encoded bytes.
                videoUrl = uploaded.content.toDataUrl(
                    deriveVideoMime(uploaded.name, uploaded.mimeType)
                )
            } else if (isImage) {
                if (uploaded.content.size > MAX_IMAGE_BYTES) {
                    return ToolExecutionResult(
                        status = "error",
                        output = "Image too large for vision analysis."
                    )
                }
                imageUrl = uploaded.content.toDataUrl(
                    deriveImageMime(uploaded.name, uploaded.mimeType)
                )
            } else {
                return ToolExecutionResult(
                    status = "error",
                    output = "Unsupported file type for vision analysis."
                )
            }
        }
        if (imageUrl.isBlank() && videoUrl.isBlank()) {
            return ToolExecutionResult(
                status = "error",
                output = "No image or video provided."
            )
        }

        // A requested llmName that matches no vision model also ends here, because resolveModel
        // does not fall back to the default in that case.
        val model = resolveModel(llmNameArg)
            ?: return ToolExecutionResult(
                status = "error",
                output = "No vision model configured."
            )
        // The summary flag is checked before the key itself is read; a null key from the
        // repository produces the same error text.
        if (!model.hasApiKey) {
            return ToolExecutionResult(
                status = "error",
                output = "Missing API key for vision model."
            )
        }
        val apiKey = modelRepo.getApiKey(model.config.id)
            ?: return ToolExecutionResult(
                status = "error",
                output = "Missing API key for vision model."
            )

        // The content follows the OpenAI chat format as a list of typed parts: the instruction
        // text first, then at most one media part.
        val content = mutableListOf<JsonElement>()
        content.add(buildJsonObject {
            put("type", "text")
            put("text", instruction)
        })
        // When both a video URL and an image URL are present, only the video is sent.
        if (videoUrl.isNotBlank()) {
            content.add(buildJsonObject {
                put("type", "video_url")
                put(
                    "video_url",
                    buildJsonObject {
                        put("url", videoUrl)
                    }
                )
            })
        } else if (imageUrl.isNotBlank()) {
            content.add(buildJsonObject {
                put("type", "image_url")
                put(
                    "image_url",
                    buildJsonObject {
                        put("url", imageUrl)
                    }
                )
            })
        }
        val requestBody = buildJsonObject {
            put("model", model.config.model)
            put("messages", buildJsonArray {
                add(
                    buildJsonObject {
                        put("role", "user")
                        put("content", JsonArray(content))
                    }
                )
            })
        }
        // The config is built once and reused by the fallback request, so both calls go to the
        // same endpoint with the same key and model.
        val config = OpenAiRequestConfig(
            endpoint = model.config.endpoint,
            apiKey = apiKey,
            apiType = model.config.apiType,
            apiVersion = model.config.apiVersion,
            model = model.config.model
        )
        return try {
            val response = openAiClient.callChatRaw(config, requestBody)
            // Only the first choice is read; a missing choice, message or content counts as an
            // empty answer and is reported as an error.
            val output = response.choices.firstOrNull()?.message?.content.orEmpty()
            if (output.isBlank()) {
                ToolExecutionResult(
                    status = "error",
                    output = "Vision response was empty."
                )
            } else {
                ToolExecutionResult(
                    status = "success",
                    output = output
                )
            }
        } catch (e: Exception) {
            // Whether to retry depends only on case-insensitive substrings of the exception
            // message; any other failure, including one with no message, is returned at once as an
            // error.
            val message = e.message.orEmpty()
            val shouldFallback = message.contains("unsupported", ignoreCase = true) ||
                message.contains("unsupported type", ignoreCase = true) ||
                message.contains("already exists in this message chunk", ignoreCase = true) ||
                message.contains("invalid request", ignoreCase = true) ||
                message.contains("invalid_request", ignoreCase = true)
            if (!shouldFallback) {
                return ToolExecutionResult(
                    status = "error",
                    output = "Vision request failed: ${e.message ?: "unknown error"}"
                )
            }
            // The endpoint rejected multimodal content; retry with a plain-text prompt that carries
            // the media's URL (or data URL) as text.
            val mediaUrl = when {
                videoUrl.isNotBlank() -> videoUrl
                else -> imageUrl
            }
            val mediaKind = when {
                videoUrl.isNotBlank() -> "video"
                else -> "image"
            }
            val fallbackPrompt = "Please analyze the $mediaKind at $mediaUrl\n\n$instruction"
            // This is the only retry, and its failure is reported with the inner exception's
            // message alone.
            return try {
                val fallbackBody = buildJsonObject {
                    put("model", model.config.model)
                    put("messages", buildJsonArray {
                        add(
                            buildJsonObject {
                                put("role", "user")
                                put("content", fallbackPrompt)
                            }
                        )
                    })
                }
                val response = openAiClient.callChatRaw(config, fallbackBody)
                val output = response.choices.firstOrNull()?.message?.content.orEmpty()
                if (output.isBlank()) {
                    ToolExecutionResult(
                        status = "error",
                        output = "Vision response was empty."
                    )
                } else {
                    ToolExecutionResult(
                        status = "success",
                        output = output
                    )
                }
            } catch (inner: Exception) {
                ToolExecutionResult(
                    status = "error",
                    output = "Vision request failed: ${inner.message ?: "unknown error"}"
                )
            }
        }
    }

    /**
     * Only models listed under "vision" are searched. With a name, the first model whose name or
     * id equals it is chosen, or null if none matches; without one, the first model flagged
     * default is chosen, or else the first model listed.
     */
    private suspend fun resolveModel(llmName: String?): ModelSummary? {
        val models = modelRepo.listModels("vision")
        if (models.isEmpty()) return null
        return if (!llmName.isNullOrBlank()) {
            models.firstOrNull { it.config.name == llmName || it.config.id == llmName }
        } else {
            models.firstOrNull { it.config.isDefault } ?: models.first()
        }
    }

    private fun parseArgs(raw: String): JsonObject? {
        if (raw.isBlank()) return null
        return try {
            json.parseToJsonElement(raw).jsonObject
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A missing key, a null receiver and a JSON null all yield an empty string.
     */
    private fun JsonObject?.readString(key: String): String {
        val element = this?.get(key) ?: return ""
        return element.jsonPrimitive.contentOrNull.orEmpty()
    }

    private fun String.isRemoteOrDataUrl(): Boolean {
        if (isBlank()) return false
        return startsWith("http://") || startsWith("https://") || startsWith("data:")
    }

    /**
     * NO_WRAP keeps the base64 text on one line, so the data URL contains no line breaks.
     */
    private fun ByteArray.toDataUrl(mime: String): String {
        val encoded = Base64.encodeToString(this, Base64.NO_WRAP)
        return "data:$mime;base64,$encoded"
    }

    /**
     * A MIME type already under image/ is kept as given; otherwise the lowercased extension
     * decides, and an unknown extension defaults to image/jpeg.
     */
    private fun deriveImageMime(name: String, original: String): String {
        val lower = name.lowercase()
        if (original.isNotBlank() && original.startsWith("image/")) {
            return original
        }
        return when {
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".gif") -> "image/gif"
            lower.endsWith(".bmp") -> "image/bmp"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".svg") -> "image/svg+xml"
            lower.endsWith(".heic") -> "image/heic"
            lower.endsWith(".tiff") || lower.endsWith(".tif") -> "image/tiff"
            else -> "image/jpeg"
        }
    }

    /**
     * A MIME type already under video/ is kept; otherwise the extension decides, with video/mp4 as
     * the default.
     */
    private fun deriveVideoMime(name: String, original: String): String {
        val lower = name.lowercase()
        if (original.isNotBlank() && original.startsWith("video/")) {
            return original
        }
        return when {
            lower.endsWith(".mp4") -> "video/mp4"
            lower.endsWith(".webm") -> "video/webm"
            lower.endsWith(".mov") -> "video/quicktime"
            lower.endsWith(".avi") -> "video/x-msvideo"
            lower.endsWith(".mkv") -> "video/x-matroska"
            lower.endsWith(".flv") -> "video/x-flv"
            lower.endsWith(".mpeg") || lower.endsWith(".mpg") -> "video/mpeg"
            else -> "video/mp4"
        }
    }

    /**
     * The limits apply only to uploaded bytes before encoding, not to URLs passed in the
     * arguments.
     */
    companion object {
        private const val MAX_IMAGE_BYTES = 8 * 1024 * 1024
        private const val MAX_VIDEO_BYTES = 8 * 1024 * 1024
    }
}
