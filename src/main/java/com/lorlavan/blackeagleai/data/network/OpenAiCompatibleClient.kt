/*
 * Sends chat completions and file uploads to an OpenAI-style HTTP API through OkHttp, either as a
 * server-sent-event stream or as one suspending request. Each public method serializes its input
 * with the shared Json. It builds the URL with buildChatUrl or buildFilesUrl, depending on
 * config.apiType, and attaches the same auth and device headers. Streamed results go to an
 * LlmStreamListener. The suspending calls run on Dispatchers.IO and either return the decoded body
 * or throw IllegalStateException with the status code and a truncated error body.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import kotlinx.serialization.json.JsonObject

/**
 * The default Json ignores unknown keys, so responses carrying fields absent from the response
 * classes still decode.
 */
class OpenAiCompatibleClient(
    private val httpClient: OkHttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    // This is the fallback media type for uploadFile when the caller's mimeType string does not
    // parse.
    private val octetStream = "application/octet-stream".toMediaType()

    // Returns the EventSource at once, before any data arrives, so the caller can cancel it. All
    // results reach the listener asynchronously through the callbacks below.
    fun streamChat(
        config: OpenAiRequestConfig,
        request: LlmChatRequest,
        listener: LlmStreamListener
    ): EventSource {
        val body = json.encodeToString(
            LlmChatRequest.serializer(),
            request
        ).toRequestBody(jsonMediaType)

        val requestBuilder = Request.Builder()
            .url(buildChatUrl(config))
            .post(body)
            .addHeader("Content-Type", "application/json")

        // Both the Bearer header and the api-key header carry the same key, so one request suits
        // OpenAI-style and Azure-style authentication.
        requestBuilder.addHeader("Authorization", "Bearer ${config.apiKey}")
        requestBuilder.addHeader("api-key", config.apiKey)
        // Device headers are added only when the value is non-null and non-blank.
        config.deviceId?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("x-device-id", it) }
        config.deviceToken?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("x-device-token", it) }

        val factory = EventSources.createFactory(httpClient)

        val eventListener = object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // The "[DONE]" sentinel is the only path to onComplete here, because onClosed is
                // not overridden.
                if (data == "[DONE]") {
                    listener.onComplete()
                    return
                }

                try {
                    val parsed = json.decodeFromString(LlmStreamResponse.serializer(), data)
                    // Only the first choice is read. A chunk with no choices can still deliver
                    // usage below.
                    val choice = parsed.choices.firstOrNull()
                    val delta = choice?.delta
                    val token = delta?.content
                    // Whitespace-only tokens such as "\n\n" are kept; they carry paragraph breaks.
                    if (!token.isNullOrEmpty()) {
                        listener.onToken(token)
                    }
                    val toolCalls = delta?.toolCalls ?: emptyList()
                    if (toolCalls.isNotEmpty()) {
                        listener.onToolCalls(toolCalls)
                    }
                    // Usage is forwarded whenever a chunk has it, whether or not that chunk also
                    // carried a token.
                    parsed.usage?.let { listener.onUsage(it) }
                } catch (e: Exception) {
                    // A malformed chunk reports onError but does not cancel the source, so later
                    // events are still handled.
                    listener.onError(e.message ?: "Stream parse error")
                }
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // Reading the body can throw, so runCatching turns a failed read into null. For
                // example, with t null, a 401 response with message "Unauthorized" and body "bad
                // key" gives "Unauthorized | HTTP 401 | bad key".
                val rawBody = response?.body?.let { runCatching { it.string() }.getOrNull() }
                val code = response?.let { "HTTP ${it.code}" }
                val reason = t?.message ?: response?.message ?: "Stream failed"
                val details = listOfNotNull(code, rawBody?.take(1500)).joinToString(" | ")
                listener.onError(if (details.isNotBlank()) "$reason | $details" else reason)
            }
        }

        return factory.newEventSource(requestBuilder.build(), eventListener)
    }

    suspend fun callChat(
        config: OpenAiRequestConfig,
        request: LlmChatRequest
    ): LlmChatResponse {
        val body = json.encodeToString(LlmChatRequest.serializer(), request).toRequestBody(jsonMediaType)
        val requestBuilder = Request.Builder()
            .url(buildChatUrl(config))
            .post(body)
            .addHeader("Content-Type", "application/json")

        requestBuilder.addHeader("Authorization", "Bearer ${config.apiKey}")
        requestBuilder.addHeader("api-key", config.apiKey)
        config.deviceId?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("x-device-id", it) }
        config.deviceToken?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("x-device-token", it) }

        // execute() blocks the thread, so the call is moved onto the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val response = httpClient.newCall(requestBuilder.build()).execute()
            if (!response.isSuccessful) {
                val errBody = response.body?.string().orEmpty()
                // The error body is cut to 1000 characters so a large HTML error page does not
                // flood the exception message.
                throw IllegalStateException("Chat failed: ${response.code} ${errBody.take(1000)}")
            }
            val rawBody = response.body?.string().orEmpty()
            json.decodeFromString(LlmChatResponse.serializer(), rawBody)
        }
    }

    // Matches callChat, but it posts a caller-built JsonObject unchanged, so fields that
    // LlmChatRequest lacks can still be sent.
    suspend fun callChatRaw(
        config: OpenAiRequestConfig,
        payload: JsonObject
    ): LlmChatResponse {
        val body = json.encodeToString(JsonObject.serializer(), payload)
            .toRequestBody(jsonMediaType)
        val requestBuilder = Request.Builder()
            .url(buildChatUrl(config))
            .post(body)
            .addHeader("Content-Type", "application/json")

        requestBuilder.addHeader("Authorization", "Bearer ${config.apiKey}")
        requestBuilder.addHeader("api-key", config.apiKey)
        config.deviceId?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("x-device-id", it) }
        config.deviceToken?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("x-device-token", it) }

        return withContext(Dispatchers.IO) {
            val response = httpClient.newCall(requestBuilder.build()).execute()
            if (!response.isSuccessful) {
                val errBody = response.body?.string().orEmpty()
                throw IllegalStateException("Chat failed: ${response.code} ${errBody.take(1000)}")
            }
            val rawBody = response.body?.string().orEmpty()
            json.decodeFromString(LlmChatResponse.serializer(), rawBody)
        }
    }

    suspend fun uploadFile(
        config: OpenAiRequestConfig,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        purpose: String
    ): String {
        // An unparsable mimeType falls back to application/octet-stream instead of failing.
        val fileBody = bytes.toRequestBody((mimeType.toMediaTypeOrNull() ?: octetStream))
        // The multipart form sends purpose as a plain field and the bytes as the "file" part under
        // fileName.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("purpose", purpose)
            .addFormDataPart("file", fileName, fileBody)
            .build()

        val requestBuilder = Request.Builder()
            .url(buildFilesUrl(config))
            .post(body)

        requestBuilder.addHeader("Authorization", "Bearer ${config.apiKey}")
        requestBuilder.addHeader("api-key", config.apiKey)
        config.deviceId?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("x-device-id", it) }
        config.deviceToken?.takeIf { it.isNotBlank() }?.let { requestBuilder.addHeader("x-device-token", it) }

        return withContext(Dispatchers.IO) {
            val response = httpClient.newCall(requestBuilder.build()).execute()
            if (!response.isSuccessful) {
                val errBody = response.body?.string().orEmpty()
                throw IllegalStateException("File upload failed: ${response.code} ${errBody.take(1000)}")
            }
            val rawBody = response.body?.string().orEmpty()
            // Only the id of the uploaded file is returned. The other response fields are
            // discarded.
            json.decodeFromString(LlmFileUploadResponse.serializer(), rawBody).id
        }
    }

    private fun buildChatUrl(config: OpenAiRequestConfig): String {
        return if (config.apiType.equals("azure", ignoreCase = true)) {
            // Azure addresses chat through a deployment path and needs an api-version query
            val endpoint = config.endpoint.trimEnd('/')
            // A blank apiVersion falls back to this fixed preview version.
            val apiVersion = config.apiVersion.ifBlank { "2024-02-15-preview" }
            // With endpoint "R/" and model "m", this yields
            // "R/openai/deployments/m/chat/completions?api-version=2024-02-15-preview". An
            // endpoint that already ends in /chat/completions or already contains a deployment
            // path gets the same form without duplicated segments or the model.
            val normalized = endpoint.removeSuffix("/chat/completions")
            val base = if (normalized.contains("/openai/deployments/", ignoreCase = true)) {
                normalized
            } else {
                "$normalized/openai/deployments/${config.model}"
            }
            "$base/chat/completions?api-version=$apiVersion"
        } else {
            "${config.endpoint.trimEnd('/')}/chat/completions"
        }
    }

    private fun buildFilesUrl(config: OpenAiRequestConfig): String {
        val endpoint = config.endpoint.trimEnd('/')
        return if (config.apiType.equals("azure", ignoreCase = true)) {
            // In the Azure branch, stripping "/files" first means an endpoint with or without that
            // suffix ends in exactly one "/files".
            val trimmed = endpoint.removeSuffix("/files")
            "$trimmed/files"
        } else {
            "$endpoint/files"
        }
    }
}
