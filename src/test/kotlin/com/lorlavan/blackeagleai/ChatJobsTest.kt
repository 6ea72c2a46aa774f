/*
 * Drives ChatViewModel against stub model servers under Robolectric, then checks the screen state,
 * the stored thread and the request bodies the stub records. Most tests start a StubServer and
 * register it as a model through chat(). They send text with the send extension and poll with
 * await until idle() or some state condition holds. stored() then reads back the messages of the
 * single thread. The tool-loop test uses its own LoopingModel dispatcher. The Notion test skips
 * the view model and calls the tool executor directly through a TLS stub server.
 */
package com.lorlavan.blackeagleai

import android.net.Uri
import com.lorlavan.blackeagleai.data.model.MessageMetaCodec
import com.lorlavan.blackeagleai.domain.ChatToolCall
import com.lorlavan.blackeagleai.stubs.AndroidKeyStoreStub
import com.lorlavan.blackeagleai.stubs.HostDispatcher
import com.lorlavan.blackeagleai.stubs.LlmStub
import com.lorlavan.blackeagleai.stubs.NotionStub
import com.lorlavan.blackeagleai.stubs.StubServer
import com.lorlavan.blackeagleai.stubs.StubTls
import com.lorlavan.blackeagleai.ui.viewmodel.ChatViewModel
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chat jobs driven through ChatViewModel (stop, tool loop, plan) and the Notion export tool. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule val appRule = AppRule()

    companion object {
        // @JvmStatic makes this the static method that @BeforeClass requires, so the key store
        // stub is installed once, before any test's app uses it.
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStub.install()
    }

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh LlmStub and chatRequests
     * starts empty; the request counts below rely on that.
     */
    private val llm = LlmStub()

    private fun chat(server: StubServer): ChatViewModel {
        // The model must be registered before the view model is built; the await then blocks until
        // a model is selected, so sendMessage has one to use.
        addModel(server)
        val vm = ChatViewModel(app)
        await("model loaded") { vm.state.value.selectedModelId }
        return vm
    }

    /**
     * updateInput has to run first, because sendMessage is called with no text of its own.
     */
    private fun ChatViewModel.send(text: String) { updateInput(text); sendMessage() }

    /**
     * Both flags must be off before the final state is checked, since a plan run and a streamed
     * reply each keep the job going.
     */
    private fun ChatViewModel.idle() = !state.value.isStreaming && !state.value.isPlanning

    /**
     * single() fails the test unless exactly one thread exists.
     */
    private fun stored() = runBlocking { threadRepo.listMessages(threadRepo.listThreads().single().id) }

    @Test
    fun stopEndsTheStreamKeepsTheShownPartAndStoresNoReply(): Unit = StubServer(llm).use { server ->
        val vm = chat(server)
        // Slows the stub's stream so that the stop lands while tokens are still arriving.
        llm.streamDelayMs = 100
        vm.send("Please give a long answer ".repeat(12))
        // Waits for an assistant message with non-blank content, so the first tokens are already
        // on screen before the stop.
        await("first tokens") { vm.state.value.messages.lastOrNull()?.takeIf { it.role == "assistant" }?.content?.ifBlank { null } }
        vm.stopStreaming()
        assertFalse(vm.state.value.isStreaming)
        val stoppedAt = System.currentTimeMillis()
        // Gives a token that was already in flight 300 ms to arrive, and only then takes the shown
        // text as the baseline.
        await("a token in flight at the stop") { System.currentTimeMillis() - stoppedAt > 300 }
        val shown = vm.state.value.messages.last().content
        await("time for the rest of the reply to stream") { System.currentTimeMillis() - stoppedAt > 2_000 }
        // Two seconds later the text must be unchanged, so nothing that streamed after the stop
        // reached the screen.
        assertEquals(shown, vm.state.value.messages.last().content)
        // Only the user message is stored and only one request was made, so the partial reply is
        // not kept and there is no retry.
        assertEquals(listOf("user"), stored().map { it.role })
        assertEquals(1, llm.chatRequests.size)
    }

    @Test
    fun toolCallRunsThroughToolRunnerAndItsResultGoesBackToTheModel(): Unit = StubServer(llm).use { server ->
        val vm = chat(server)
        // Writes a small file into the cache dir and attaches it by its file URI.
        vm.setUploadedFile(Uri.fromFile(File(app.cacheDir, "notes.txt").apply { writeText("alpha beta gamma") }))
        await("file attached") { vm.state.value.uploadedFile }
        // The test expects this prompt to lead the stub model into a readUploadedFile call; the
        // wait ends once the job is idle and a reply starting "From readUploadedFile" is shown.
        vm.send("readUploadedFile includeRaw=true mode=text for the raw content")
        await("final reply") { vm.idle() && vm.state.value.messages.any { it.content.startsWith("From readUploadedFile") } }

        val messages = stored() // (listed by created_at, whose text does not always sort: see requests.md)
        // Sorting makes the check independent of stored order. The four messages are the user
        // message, the assistant message carrying the call, the tool result and the final answer.
        assertEquals(listOf("assistant", "assistant", "tool", "user"), messages.map { it.role }.sorted())
        // The call is taken from whichever message's metadata carries toolCalls, and exactly one
        // call is expected there.
        val call = messages.firstNotNullOf { MessageMetaCodec.decode(it.linksJson)?.toolCalls }.single()
        assertEquals("readUploadedFile", call.name)
        val result = messages.single { it.role == "tool" }
        assertEquals(call.id, MessageMetaCodec.decode(result.linksJson)!!.toolCallId)
        assertTrue(result.content, result.content.contains("alpha beta gamma"))
        // Request 1 is the follow-up after the tool ran. It must hold exactly one tool-role
        // message that carries the same call id and the file text.
        val sentBack = (llm.chatRequests[1]["messages"] as JsonArray).map { it.jsonObject }.single { it["role"]!!.jsonPrimitive.content == "tool" }
        assertEquals(call.id, sentBack["tool_call_id"]!!.jsonPrimitive.content)
        assertTrue(sentBack["content"]!!.jsonPrimitive.content.contains("alpha beta gamma"))
    }

    /** A model that asks for webSearch on every turn: with the same arguments, or new ones each turn. */
    private class LoopingModel(val sameArgs: Boolean) : Dispatcher() {
        /**
         * Atomic because MockWebServer dispatches on its own threads; the test reads it to count
         * how many rounds ran.
         */
        val requests = AtomicInteger()
        override fun dispatch(request: RecordedRequest): MockResponse {
            val n = requests.incrementAndGet()
            // With sameArgs every turn asks for query q0; otherwise turns ask q1, q2 and so on, so
            // no two calls match. The escaped quotes keep the arguments a JSON string inside the
            // chunk.
            val args = "{\\\"query\\\":\\\"q${if (sameArgs) 0 else n}\\\"}"
            // Each response holds one webSearch call whose id, call_n, is unique per request.
            val chunk = """{"choices":[{"index":0,"delta":{"tool_calls":[{"index":0,"id":"call_$n","type":"function","function":{"name":"webSearch","arguments":"$args"}}]}}]}"""
            // The body is a single server-sent event followed by the [DONE] marker that ends the
            // stream.
            return MockResponse().setHeader("Content-Type", "text/event-stream").setBody("data: $chunk\n\ndata: [DONE]\n\n")
        }
    }

    @Test
    fun toolLoopStopsOnARepeatedCallAndAfterSixRounds() {
        // Repeated arguments must stop the loop after 2 requests, and fresh arguments after 6;
        // each case expects its own notice text.
        for ((sameArgs, notice, rounds) in listOf(Triple(true, "检测到重复调用", 2), Triple(false, "达到最大轮次", 6))) {
            val model = LoopingModel(sameArgs)
            StubServer(model).use { server ->
                val vm = chat(server)
                vm.send("search something")
                await("guardrail") { vm.state.value.messages.lastOrNull()?.content?.takeIf { notice in it && vm.idle() } }
                assertEquals(rounds, model.requests.get())
            }
            // Deletes every model so the next case's chat() registers its own server without the
            // old one.
            runBlocking { modelRepo.listModels().forEach { modelRepo.deleteModel(it.config.id) } }
        }
    }

    @Test
    fun planIsBuiltCancelledOrConfirmedAndItsStepsRunToAFinalMessage(): Unit = StubServer(llm).use { server ->
        val vm = chat(server)
        // With auto-plan on, a send yields a plan preview awaiting approval instead of a reply.
        vm.toggleAutoPlan()
        vm.send("Summarize coroutines. Then list their benefits.")
        val plan = await("plan preview") { vm.state.value.plan?.takeIf { it.awaitingApproval } }
        // The message splits at sentence ends, and the second step loses its leading "Then".
        assertEquals(listOf("Summarize coroutines.", "list their benefits."), plan.steps.map { it.instruction })
        vm.cancelPlan()
        assertEquals(null, vm.state.value.plan)
        // Cancelling also turns auto-plan off, which is why it is set again below.
        assertFalse(vm.state.value.autoPlanEnabled)

        vm.setAutoPlan(true)
        vm.send("Summarize coroutines. Then list their benefits.")
        await("second preview") { vm.state.value.plan?.takeIf { it.awaitingApproval } }
        // Requests made before confirming are counted, so that only the plan-step requests are
        // checked.
        val before = llm.chatRequests.size
        vm.confirmPlan()
        await("plan done") { vm.state.value.plan == null && stored().any { it.role == "assistant" && "list their benefits" in it.content } }
        val steps = llm.chatRequests.drop(before).map { it.toString() }
        assertEquals(2, steps.size)
        // Exactly one request per step, each naming its own step as the current step, in order.
        assertTrue(steps[0].contains("Current step: Summarize coroutines.") && steps[1].contains("Current step: list their benefits."))
    }

    @Test
    fun exportToNotionToolCreatesThePageUnderTheBlackEagleAiPage() {
        val notion = NotionStub()
        // HostDispatcher routes requests for api.notion.com to the Notion stub behind a TLS
        // server.
        StubServer(HostDispatcher(mapOf("api.notion.com" to notion)), tls = StubTls.certificate).use { server ->
            runBlocking { settingsRepo.updateSettings(settingsRepo.getSettings().copy(notionToken = notion.token)) }
            val result = runBlocking {
                // Runs the tool on thread "t" with a raw ChatToolCall whose content has a blank
                // line between two lines.
                tools(tlsClient(server)).execute("t", ChatToolCall("c1", "exportToNotion", """{"title":"Notes","content":"line one\n\nline two"}"""))
            }
            assertEquals("success", result.status)
            val page = notion.pages.last()
            // The new page takes its title from the arguments and sits under the stub's first
            // page.
            assertEquals(listOf("Notes", notion.pages.first().id), listOf(page.title, page.parentId))
            // The blank line splits the content into two paragraphs.
            assertEquals(listOf("line one", "line two"), page.paragraphs)
        }
    }
}
