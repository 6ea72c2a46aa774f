// Stands in for Serper's Google search API (https://google.serper.dev/search, SerperApiClient):
// POST /search {q, num} with the X-API-KEY header ranks the documents of stubs/search-docs.tsv by
// how many of the query's words they hold and returns at most num of them as organic results.
package com.lorlavan.blackeagleai.stubs

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Serves search results from a local file instead of Google's live web results: each query word
 * scores 2 per match in a title and 1 per match in a snippet, so "kotlin coroutines" scores 4
 * against the title "Kotlin coroutines guide" if its snippet has neither word.
 */
class SerperStub(val apiKey: String = "serper-stub-key") : Dispatcher() {
    class Doc(val title: String, val link: String, val snippet: String)

    val docs: List<Doc> = projectFile("stubs/search-docs.tsv").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t').let { (title, link, snippet) -> Doc(title, link, snippet) } }
    /** Every search body received, in order. */
    val searches = CopyOnWriteArrayList<JsonObject>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.requestUrl?.encodedPath != "/search") {
            return jsonResponse(404, errorBody("Not found"))
        }
        if (request.getHeader("X-API-KEY") != apiKey) {
            return jsonResponse(403, buildJsonObject { put("message", "Unauthorized."); put("statusCode", 403) })
        }
        val body = request.jsonBody() ?: return jsonResponse(400, errorBody("Body is not JSON"))
        searches += body
        val query = body.str("q").orEmpty()
        val num = body.str("num")?.toIntOrNull() ?: 10
        val words = words(query)
        val ranked = docs.map { doc ->
            doc to words.sumOf { w -> 2 * words(doc.title).count { it == w } + words(doc.snippet).count { it == w } }
        }.filter { it.second > 0 }.sortedByDescending { it.second }.take(num.coerceAtLeast(0))
        return jsonResponse(200, buildJsonObject {
            putJsonObject("searchParameters") { put("q", query); put("num", num); put("type", "search") }
            putJsonArray("organic") {
                ranked.forEachIndexed { i, (doc, _) ->
                    addJsonObject { put("title", doc.title); put("link", doc.link); put("snippet", doc.snippet); put("position", i + 1) }
                }
            }
        })
    }

    private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 1 && it !in STOP }

    private companion object {
        val STOP = setOf("the", "and", "for", "with", "what", "is", "are", "of", "to", "in", "on", "an", "about", "how")
    }
}
