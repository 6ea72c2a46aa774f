/*
 * Creates and finds pages through the Notion REST API using OkHttp and kotlinx.serialization JSON
 * trees. exportPage has buildPayload turn a title and plain text into a page-creation body, posts
 * it with a bearer token and a fixed Notion-Version header, and reports only whether the status
 * was successful. searchPageId posts a search limited to pages, sorted by last edit time
 * ascending, and walks the returned results, using extractPageTitle when an exact title is
 * requested. Both calls block on execute(), and I/O exceptions from it reach the caller.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NotionApiClient(
    private val httpClient: OkHttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // Returns false without sending anything when the token or parent id is blank; otherwise true
    // only for a 2xx response, whose body is never read.
    fun exportPage(token: String, parentPageId: String, title: String, content: String): Boolean {
        if (token.isBlank() || parentPageId.isBlank()) return false

        val payload = buildPayload(parentPageId, title, content)
        val body = json.encodeToString(JsonObject.serializer(), payload).toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("https://api.notion.com/v1/pages")
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Notion-Version", "2022-06-28")
            .addHeader("Content-Type", "application/json")
            .build()

        // use closes the response, and with it the connection, even on the early return.
        httpClient.newCall(request).execute().use { response ->
            return response.isSuccessful
        }
    }

    // Returns the id of the first suitable page in the single results array this call receives.
    // With exactTitle null or blank, any page result with a non-blank id is suitable. Otherwise
    // the trimmed title must equal the trimmed exactTitle, case included.
    fun searchPageId(token: String, query: String, exactTitle: String? = null): String? {
        if (token.isBlank() || query.isBlank()) return null

        val payload = JsonObject(
            mapOf(
                "query" to JsonPrimitive(query),
                "filter" to JsonObject(
                    mapOf(
                        "property" to JsonPrimitive("object"),
                        "value" to JsonPrimitive("page")
                    )
                ),
                "sort" to JsonObject(
                    mapOf(
                        "direction" to JsonPrimitive("ascending"),
                        "timestamp" to JsonPrimitive("last_edited_time")
                    )
                )
            )
        )
        val body = json.encodeToString(JsonObject.serializer(), payload).toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("https://api.notion.com/v1/search")
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Notion-Version", "2022-06-28")
            .addHeader("Content-Type", "application/json")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) return null

            // A malformed body or a root that is not an object yields null instead of an
            // exception.
            val root = try {
                json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                return null
            }
            // A response without a results array is treated as no match.
            val results = root["results"] as? JsonArray ?: return null
            val normalizedTitle = exactTitle?.trim().orEmpty()

            for (item in results) {
                val obj = item as? JsonObject ?: continue
                if (obj["object"]?.jsonPrimitive?.content != "page") continue

                val id = obj["id"]?.jsonPrimitive?.content.orEmpty()
                if (normalizedTitle.isNotBlank()) {
                    // In title mode an item without a properties object can never match, so it is
                    // skipped.
                    val properties = obj["properties"] as? JsonObject ?: continue
                    val title = extractPageTitle(properties).trim()
                    if (title == normalizedTitle && id.isNotBlank()) return id
                    continue
                }

                // Without a title filter the ascending sort decides the result: the least recently
                // edited page with an id wins.
                if (id.isNotBlank()) return id
            }
            return null
        }
    }

    // Reads the title property of a page: the first property whose type is "title", using only the
    // first rich-text segment. plain_text is preferred and text.content is the fallback. For a
    // title stored as the segments "Daily " and "Log", this returns "Daily ", which trims to
    // "Daily", so a search for "Daily Log" will not match. Returns "" when nothing usable is
    // found.
    private fun extractPageTitle(properties: JsonObject): String {
        properties.values.forEach { prop ->
            val obj = prop as? JsonObject ?: return@forEach
            if (obj["type"]?.jsonPrimitive?.content != "title") return@forEach

            val titles = obj["title"] as? JsonArray ?: return@forEach
            val first = titles.firstOrNull() as? JsonObject ?: return@forEach
            val plainText = first["plain_text"]?.jsonPrimitive?.content.orEmpty()
            if (plainText.isNotBlank()) return plainText

            val text = first["text"] as? JsonObject ?: return@forEach
            val content = text["content"]?.jsonPrimitive?.content.orEmpty()
            if (content.isNotBlank()) return content
        }
        return ""
    }

    private fun buildPayload(parentPageId: String, title: String, content: String): JsonObject {
        // Each non-blank line becomes one paragraph block, so "a\n\n b" gives two blocks, "a" and
        // " b", with the leading space kept. Empty content gives an empty children array.
        val bodyLines = content.lines().filter { it.isNotBlank() }
        // The new page is placed under parentPageId, and its whole title goes into one text
        // segment of the "title" property.
        return JsonObject(
            mapOf(
                "parent" to JsonObject(mapOf("page_id" to JsonPrimitive(parentPageId))),
                "properties" to JsonObject(
                    mapOf(
                        "title" to JsonObject(
                            mapOf(
                                "title" to JsonArray(
                                    listOf(
                                        JsonObject(
                                            mapOf(
                                                "type" to JsonPrimitive("text"),
                                                "text" to JsonObject(mapOf("content" to JsonPrimitive(title)))
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    )
                ),
                "children" to JsonArray(
                    bodyLines.map { line ->
                        JsonObject(
                            mapOf(
                                "object" to JsonPrimitive("block"),
                                "type" to JsonPrimitive("paragraph"),
                                "paragraph" to JsonObject(
                                    mapOf(
                                        "rich_text" to JsonArray(
                                            listOf(
                                                JsonObject(
                                                    mapOf(
                                                        "type" to JsonPrimitive("text"),
                                                        "text" to JsonObject(mapOf("content" to JsonPrimitive(line)))
                                                    )
                                                )
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    }
                )
            )
        )
    }
}
