/*
 * Sends a web search as a JSON POST with the key in a header, then maps the organic results to
 * title, link and snippet. The request is built on the caller's thread, while the blocking call
 * and parsing run on the IO dispatcher. Any non-success status throws IllegalStateException.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SerperApiClient(
    private val httpClient: OkHttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    // The query is trimmed before encoding, and numResults is passed through unchecked.
    suspend fun search(apiKey: String, query: String, numResults: Int): List<SerperResult> {
        val payload = json.encodeToString(
            SerperRequest(query.trim(), numResults)
        )
        val body = payload.toRequestBody(JSON)
        val request = Request.Builder()
            .url(ENDPOINT)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-API-KEY", apiKey)
            .build()

        return withContext(Dispatchers.IO) {
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                throw IllegalStateException("Web search failed: ${response.code}")
            }
            // A missing body becomes an empty string, which then fails JSON decoding instead of
            // giving an empty list.
            val bodyString = response.body?.string().orEmpty()
            val data = json.decodeFromString<SerperResponse>(bodyString)
            data.organic.map {
                SerperResult(
                    title = it.title.orEmpty(),
                    link = it.link.orEmpty(),
                    snippet = it.snippet ?: it.description.orEmpty()
                )
            }
        }
    }

    companion object {
        private const val ENDPOINT = "https://google.serper.dev/search"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
