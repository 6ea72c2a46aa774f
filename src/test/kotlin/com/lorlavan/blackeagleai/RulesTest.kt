/*
 * Checks single rules under the chat and tool code by calling ChatEngine, the tool executor,
 * NotionApiClient and MarkdownNormalizer directly. No view model is involved. The engine test
 * seeds threads through the message DAO, with timestamps that fix their load order. It streams one
 * chat per case and reads the request bodies LlmStub records, one per call, in order. The tool and
 * Notion tests send calls through a TLS stub server whose HostDispatcher routes the Notion and
 * Serper hosts to their stubs, then compare each result's status and output.
 */
package com.lorlavan.blackeagleai

import com.lorlavan.blackeagleai.data.db.entities.MessageEntity
import com.lorlavan.blackeagleai.data.model.MessageMeta
import com.lorlavan.blackeagleai.data.model.MessageMetaCodec
import com.lorlavan.blackeagleai.data.model.ToolCallMeta
import com.lorlavan.blackeagleai.data.network.HttpClientProvider
import com.lorlavan.blackeagleai.data.network.NotionApiClient
import com.lorlavan.blackeagleai.data.network.OpenAiCompatibleClient
import com.lorlavan.blackeagleai.domain.ChatEngine
import com.lorlavan.blackeagleai.domain.ChatToolCall
import com.lorlavan.blackeagleai.domain.UploadedFileData
import com.lorlavan.blackeagleai.stubs.AndroidKeyStoreStub
import com.lorlavan.blackeagleai.stubs.HostDispatcher
import com.lorlavan.blackeagleai.stubs.LlmStub
import com.lorlavan.blackeagleai.stubs.NotionStub
import com.lorlavan.blackeagleai.stubs.SerperStub
import com.lorlavan.blackeagleai.stubs.StubServer
import com.lorlavan.blackeagleai.stubs.StubTls
import com.lorlavan.blackeagleai.stubs.errorBody
import com.lorlavan.blackeagleai.stubs.jsonResponse
import com.lorlavan.blackeagleai.ui.util.MarkdownNormalizer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the chat and tool jobs rest on: history sanitising, gpt-5 limits, tool argument and error paths, the vision retry, markdown normalising, Notion titles. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val appRule = AppRule()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStub.install()
    }

    /**
     * Returns which of the named keys the body holds, in the order given, so one list comparison
     * checks both presence and absence.
     */
    private fun JsonObject.keys(vararg names: String) = names.filter { it in this }

    @Test
    fun chatEngineDropsUnansweredToolResultsAndSendsNoTokenLimitsToGpt5(): Unit = runBlocking {
        val llm = LlmStub()
        StubServer(llm).use { server ->
            val gpt5 = addModel(server, "Five", "gpt-5-mini")
            // Both models point at the same stub, so the parameters sent for gpt-5 and for gpt-4o
            // can be compared.
            val gpt4 = addModel(server, "Four", "gpt-4o")
            val thread = threadRepo.createThread()
            // Metadata that marks a message as the result of tool call id.
            fun meta(id: String) = MessageMetaCodec.encode(MessageMeta(kind = "tool", toolCallId = id))
            // The seeded history has a result before any call, one call x, two results for x and a
            // result for an unknown call y. Only the first result after the call may be sent.
            listOf(
                Triple("user", "hello", null),
                Triple("tool", "result before its call", meta("x")),
                Triple("assistant", "", MessageMetaCodec.encode(MessageMeta(kind = "tool_calls", toolCalls = listOf(ToolCallMeta("x", "webSearch", "{}"))))),
                Triple("tool", "result x", meta("x")),
                Triple("tool", "second result x", meta("x")),
                Triple("tool", "result of no call", meta("y")),
                Triple("assistant", "answer", null),
            ).forEachIndexed { i, (role, content, links) ->
                db.messageDao().insertMessage(MessageEntity("m$i", thread, role, content, null, "2024-01-01T00:00:0${i}Z", links, false))
            }
            val engine = ChatEngine(app, threadRepo, modelRepo, settingsRepo, OpenAiCompatibleClient(HttpClientProvider.create()))
            // The empty callback ignores the streamed output; only the request body is checked.
            engine.streamChat(thread, "next", gpt5) {}
            val sent = (llm.chatRequests[0]["messages"] as JsonArray).map { it.jsonObject }
            // The sent history keeps hello, the call with empty content, the first result for x,
            // the answer and the new message. The early, duplicate and orphan results are dropped.
            assertEquals(listOf("hello", "", "result x", "answer", "next"), sent.map { it["content"]!!.jsonPrimitive.content })
            assertEquals("x", sent[2]["tool_call_id"]!!.jsonPrimitive.content)
            // gpt-5 gets no temperature and no token limit.
            assertEquals(emptyList<String>(), llm.chatRequests[0].keys("temperature", "max_tokens", "max_completion_tokens"))

            engine.streamChat(thread, "again", gpt4) {}
            // gpt-4o gets temperature and max_tokens, with max_tokens set to 2048.
            assertEquals(listOf("temperature", "max_tokens"), llm.chatRequests[1].keys("temperature", "max_tokens", "max_completion_tokens"))
            assertEquals("2048", llm.chatRequests[1]["max_tokens"].toString())

            // a long thread: its newest messages are sent, and a tool result whose call falls before the last 50 is dropped
            val long = threadRepo.createThread()
            for (i in 0 until 90) {
                // Messages alternate between user and assistant, except that index 39 is a tool
                // call z and index 40 is its result.
                val (role, links) = when (i) {
                    39 -> "assistant" to MessageMetaCodec.encode(MessageMeta(kind = "tool_calls", toolCalls = listOf(ToolCallMeta("z", "webSearch", "{}"))))
                    40 -> "tool" to meta("z")
                    else -> (if (i % 2 == 0) "user" else "assistant") to null
                }
                // The timestamp uses i / 60 as minutes and i % 60 as seconds; for example i = 75
                // gives 00:01:15, so all 90 sort in index order.
                db.messageDao().insertMessage(MessageEntity("l$i", long, role, "n$i", null, "2024-01-02T00:%02d:%02dZ".format(i / 60, i % 60), links, false))
            }
            // A null message sends the stored history alone.
            engine.streamChat(long, null, gpt5) {}
            val longSent = (llm.chatRequests[2]["messages"] as JsonArray).map { it.jsonObject }
            // The last 50 would be n40..n89. n40 is the result of call z, which sits at n39 and is
            // cut off, so n40 is dropped too and 49 messages remain, n41..n89.
            assertEquals(listOf("n41", "n89"), listOf(longSent.first(), longSent.last()).map { it["content"]!!.jsonPrimitive.content })
            assertTrue(longSent.none { it["role"]!!.jsonPrimitive.content == "tool" })

            // the export tools' extractor sends gpt-5 its limit as max_completion_tokens
            modelRepo.deleteModel(gpt4)
            tools(HttpClientProvider.create()).execute(thread, ChatToolCall("c", "exportMdFile", """{"content":"body"}"""))
            // The last chat request is the one the export extractor made.
            assertEquals(listOf("max_completion_tokens"), llm.chatRequests.last().keys("temperature", "max_tokens", "max_completion_tokens"))
        }
    }

    @Test
    fun toolHandlersRejectBadArgumentsAndMissingSetupAndParseNotionIds(): Unit = runBlocking {
        // Two root pages, so that a parsed parent id can be told apart from a fallback.
        val notion = NotionStub(rootTitles = listOf("BlackEagleAI", "Team Space"))
        val serper = SerperStub()
        StubServer(HostDispatcher(mapOf("api.notion.com" to notion, "google.serper.dev" to serper)), tls = StubTls.certificate).use { server ->
            val text = UploadedFileData("a.txt", "text/plain", 5, "hello".toByteArray(), false, "file:///a.txt")
            // A five-byte text upload and an image copy of the same bytes.
            val image = text.copy(name = "a.png", mimeType = "image/png")
            // Runs one call on thread "t" with the given upload and returns its status and output
            // as a pair.
            suspend fun run(name: String, args: String, file: UploadedFileData? = text) =
                tools(tlsClient(server), file).execute("t", ChatToolCall("c", name, args)).let { it.status to it.output }

            assertEquals("error" to "Search query is empty.", run("webSearch", """{"query":"  "}"""))
            // A blank query is rejected; a real query still fails while no Serper key is set.
            assertEquals("error" to "Web search API key not configured.", run("webSearch", """{"query":"kotlin"}"""))
            // Taking the keys from the stubs lets the remaining calls reach them.
            settingsRepo.updateSettings(settingsRepo.getSettings().copy(serperApiKey = serper.apiKey, notionToken = notion.token))
            // numResults 1 gives a numbered list that starts with the stub's first result.
            assertTrue(run("webSearch", """{"query":"Kotlin coroutines","numResults":1}""").second.startsWith("1. Kotlin coroutines overview"))

            val media = run("readUploadedFile", """{"includeRaw":true}""", image)
            // Raw content of an image upload is refused with an error.
            assertTrue(media.first == "error" && media.second.startsWith("Media raw content is not available"))
            // Without includeRaw, the output says that raw content was not requested.
            assertTrue(run("readUploadedFile", """{"purpose":"summary"}""").second.startsWith("Raw file content was not requested"))
            assertEquals("error" to "No content provided for export.", run("exportPdfFile", """{"title":"T","content":"  "}"""))
            // Blank export content and an unbound device each end in an error.
            assertEquals("error" to "Device is not bound. Please bind this device first.", run("dispatchDeviceTask", """{"instruction":"x"}"""))

            // a doc field that is null or no object leaves the top-level content to export
            for ((tool, doc) in listOf("exportMdFile" to "null", "exportPdfFile" to "\"x\"", "exportDocxFile" to "null")) {
                // Each export still succeeds with the top-level content.
                assertEquals("success" to "Export ready.", run(tool, """{"content":"c","doc":$doc}"""))
            }

            val root = notion.pages[1].id // not the page a failed parse would fall back to
            // Two forms of the parent: a Notion URL whose last segment ends in the id without
            // hyphens and has a query string, and the id in braces. Both must resolve to root.
            for (parent in listOf("https://www.notion.so/team/Team-Space-${root.replace("-", "")}?pvs=4", "{$root}")) {
                settingsRepo.updateSettings(settingsRepo.getSettings().copy(notionParentPageId = parent))
                assertEquals("success" to "Notion export done.", run("exportToNotion", """{"title":"T $parent","content":"c"}"""))
                assertEquals(root, notion.pages.last().parentId)
            }
        }
    }

    @Test
    fun visionRetryWithoutMultimodalContentCarriesTheMediaUrl(): Unit = runBlocking {
        val llm = LlmStub()
        val textOnly = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if ("image_url" in request.body.clone().readUtf8()) jsonResponse(400, errorBody("unsupported content type")) else llm.dispatch(request)
        }
        StubServer(textOnly).use { server ->
            addModel(server, "Eye", "eye-model", type = "vision")
            val args = """{"imageUrl":"https://example.com/cat.png"}"""
            assertEquals("success", tools(HttpClientProvider.create()).execute("t", ChatToolCall("c", "extractVisionContent", args)).status)
            // Only the text-only retry reached LlmStub, and it still carries the image URL.
            assertTrue("https://example.com/cat.png" in llm.chatRequests.single().toString())
        }
    }

    @Test
    fun markdownNormalizerKeepsLineStartHeadingsAndFencedCode() {
        // A level-2 heading at the start of a line becomes level 3, with a blank line added before
        // the text.
        assertEquals("### Title\n\nText", MarkdownNormalizer.normalize("## Title\nText"))
        val code = "Intro\n\n```\n#include <x>\nlet d = a - b\n# 1. not a list\n```"
        // Inside a fence, lines starting with #, a numbered item or a minus are left unchanged.
        assertEquals(code, MarkdownNormalizer.normalize(code))
    }

    @Test
    fun notionSearchMatchesTheExactTitleOnlyWhenAsked() {
        // Two root pages whose titles both contain "Project".
        val notion = NotionStub(rootTitles = listOf("Project Notes", "Project"))
        StubServer(HostDispatcher(mapOf("api.notion.com" to notion)), tls = StubTls.certificate).use { server ->
            val client = NotionApiClient(tlsClient(server))
            // Takes the ids in root order, so notes is Project Notes and project is Project.
            val (notes, project) = notion.pages.map { it.id }
            assertEquals(project, client.searchPageId(notion.token, "Project", exactTitle = "Project"))
            // Without exactTitle, the first hit, Project Notes, is returned.
            assertEquals(notes, client.searchPageId(notion.token, "Project"))
            assertNull(client.searchPageId(notion.token, "Project", exactTitle = "Project X"))
            // No exact match, or a wrong token, returns null.
            assertNull(client.searchPageId("wrong-token", "Project", exactTitle = "Project"))
        }
    }
}
