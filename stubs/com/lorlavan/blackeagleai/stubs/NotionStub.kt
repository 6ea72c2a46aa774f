// Stands in for the Notion API (https://api.notion.com, NotionApiClient): POST /v1/pages stores a page
// (parent page, title, paragraph blocks) under a page it holds, POST /v1/search finds the pages whose
// title holds the query. The integration token (Authorization: Bearer) and Notion-Version are checked.
// It starts with one page per root title (default "BlackEagleAI", the parent ExportToNotionTool looks for).
package com.lorlavan.blackeagleai.stubs

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class NotionStub(val token: String = "secret_stub_notion", rootTitles: List<String> = listOf("BlackEagleAI")) : Dispatcher() {
    class Page(val id: String, val parentId: String?, val title: String, val paragraphs: List<String>, val editedAt: Instant)

    /** Every page held, the root pages first, then the created ones in order. */
    val pages = CopyOnWriteArrayList<Page>()
    private val clock = AtomicLong()

    init {
        rootTitles.forEach { pages += Page(UUID.randomUUID().toString(), null, it, emptyList(), tick()) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization") != "Bearer $token") return fail(401, "unauthorized", "API token is invalid.")
        if (request.getHeader("Notion-Version").isNullOrBlank()) {
            return fail(400, "missing_version", "Notion-Version header should be defined.")
        }
        val body = request.jsonBody() ?: return fail(400, "invalid_json", "Error parsing JSON body.")
        return when (request.method to request.requestUrl?.encodedPath) {
            "POST" to "/v1/pages" -> create(body)
            "POST" to "/v1/search" -> search(body)
            else -> fail(400, "invalid_request_url", "Invalid request URL.")
        }
    }

    private fun create(body: JsonObject): MockResponse {
        // Only a page_id parent is read. A database_id parent, which Notion accepts, fails here
        // with validation_error.
        val parentId = body.obj("parent").str("page_id") ?: return fail(400, "validation_error", "body.parent.page_id should be defined.")
        val parent = find(parentId) ?: return fail(
            404, "object_not_found",
            "Could not find page with ID: $parentId. Make sure the relevant pages and databases are shared with your integration."
        )
        val title = runs(body.obj("properties").obj("title")?.get("title") as? JsonArray)
        // Only paragraph blocks are kept. Headings, lists and other block types that Notion would
        // store are dropped without an error.
        val paragraphs = (body["children"] as? JsonArray).orEmpty().mapNotNull { block ->
            (block as? JsonObject).obj("paragraph")?.let { runs(it["rich_text"] as? JsonArray) }
        }
        val page = Page(UUID.randomUUID().toString(), parent.id, title, paragraphs, tick())
        pages += page
        return jsonResponse(200, json(page))
    }

    private fun search(body: JsonObject): MockResponse {
        val query = body.str("query").orEmpty().trim()
        val found = pages.filter { it.title.contains(query, ignoreCase = true) }.sortedBy { it.editedAt }
        val ordered = if (body.obj("sort").str("direction") == "ascending") found else found.reversed()
        return jsonResponse(200, buildJsonObject {
            put("object", "list")
            put("results", JsonArray(ordered.map { json(it) }))
            // Every match comes back in one list with has_more false, and page_size and
            // start_cursor are ignored. Notion returns at most 100 results per call and pages the
            // rest.
            put("has_more", false)
        })
    }

    private fun find(id: String): Page? = pages.firstOrNull { plain(it.id) == plain(id) }

    private fun plain(id: String) = id.replace("-", "").lowercase()

    /** The text of a rich-text array: its runs' text.content joined. */
    private fun runs(array: JsonArray?): String =
        array.orEmpty().joinToString("") { (it as? JsonObject).obj("text").str("content").orEmpty() }

    private fun tick(): Instant = Instant.ofEpochSecond(1_700_000_000L + clock.incrementAndGet() * 60)

    private fun json(page: Page) = buildJsonObject {
        put("object", "page")
        put("id", page.id)
        put("created_time", page.editedAt.toString())
        put("last_edited_time", page.editedAt.toString())
        putJsonObject("parent") {
            if (page.parentId == null) { put("type", "workspace"); put("workspace", true) }
            else { put("type", "page_id"); put("page_id", page.parentId) }
        }
        putJsonObject("properties") {
            putJsonObject("title") {
                put("id", "title"); put("type", "title")
                putJsonArray("title") {
                    addJsonObject {
                        put("type", "text"); putJsonObject("text") { put("content", page.title) }; put("plain_text", page.title)
                    }
                }
            }
        }
        put("url", "https://www.notion.so/${page.title.replace(Regex("\\W+"), "-").trim('-')}-${plain(page.id)}")
    }

    private fun fail(status: Int, code: String, message: String) = jsonResponse(status, buildJsonObject {
        put("object", "error"); put("status", status); put("code", code); put("message", message)
    })
}
