/*
 * Launches MainActivity under Robolectric and drives its Compose screen through an empty compose
 * rule, since each test starts the activity itself with ActivityScenario. until polls by running
 * the main looper, the screen's StandardTestDispatcher and compose idling, so coroutines,
 * recomposition and repository writes all advance together. Chat tests point a stored model at an
 * LlmStub behind a StubServer, then inspect both the screen and the requests the stub recorded.
 * Pickers started for a result are answered through the activity's shadow. Repositories are read
 * directly to confirm what the screen stored.
 */
package com.lorlavan.blackeagleai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.lorlavan.blackeagleai.stubs.AndroidKeyStoreStub
import com.lorlavan.blackeagleai.stubs.LlmStub
import com.lorlavan.blackeagleai.stubs.StubServer
import com.lorlavan.blackeagleai.stubs.str
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowToast

/** The jobs driven from MainActivity's screen: start, chat, threads, model picker, attachment, file export. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class UiJobsTest {
    /** Runs the screen's coroutines (rememberCoroutineScope) on the test thread, as Android runs them on main. */
    private val effects = StandardTestDispatcher()
    /**
     * The lower order makes AppRule the outer rule: it waits for start-up first and clears
     * singletons only after the compose rule has torn down.
     */
    @get:Rule(order = 0) val appRule = AppRule()
    /**
     * The screen's coroutines run on effects, which advance only when until calls runCurrent.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule(effects)

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStub.install()
    }

    /**
     * Set by launch through onActivity; viewTexts and answerPicker need it.
     */
    private lateinit var activity: Activity
    /**
     * Records the chat requests it receives; its key and stream delay are changed during tests.
     */
    private val llm = LlmStub()

    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }

    /** Runs the main looper and lets the screen recompose until [cond] holds. */
    private fun until(cond: () -> Boolean) = await("screen", idle = { effects.scheduler.runCurrent(); compose.waitForIdle() }, get = cond)

    /**
     * substring = true matches nodes whose text only contains the given text.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Texts of the TextViews (MarkdownText) on screen. */
    private fun viewTexts(view: View = activity.window.decorView): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun openDrawer() {
        compose.onNodeWithContentDescription("Menu").performClick()
        // While closed, the drawer stays composed off screen at a negative x, so only a
        // non-negative x shows it has slid in.
        until { compose.onNodeWithText("New chat").fetchSemanticsNode().positionInRoot.x >= 0f } // slid in
    }

    private fun send(text: String) {
        // Waits for an enabled text field, because input is locked while a reply streams.
        until { compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /** The request the activity started for a result (a picker), answered with [uri]. */
    private fun answerPicker(action: String, uri: Uri) {
        val shadow = shadowOf(activity)
        var started: IntentForResult? = null
        // nextStartedActivityForResult hands out each request once, so the first non-null value is
        // captured inside the poll.
        until { shadow.nextStartedActivityForResult?.also { started = it } != null }
        assertEquals(action, started!!.intent.action)
        // Answers the captured request with RESULT_OK and the uri as the result intent's data, as
        // a document picker would.
        shadow.receiveResult(started!!.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun startSchedulesWorkerStoresDeviceIdAndShowsChatWithDrawer(): Unit = launch().use {
        // WorkManager tags each request with its worker's class name, so the tag identifies the
        // scheduled worker.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("blackeagle_device_poll").get()
        assertEquals(1, work.size)
        assertTrue(work[0].tags.contains("com.lorlavan.blackeagleai.worker.DeviceTaskWorker"))
        // The device id in settings must match the one kept in the "client_meta" preferences.
        assertEquals(app.getSharedPreferences("client_meta", 0).getString("device_id", null), runBlocking { settingsRepo.getSettings() }.deviceId)

        compose.onNodeWithText("Chat").assertIsDisplayed()
        compose.onNodeWithText("Start a new conversation").assertIsDisplayed()
        compose.onNodeWithText("Type a message").assertIsDisplayed()
        openDrawer()
        for (entry in listOf("BlackEagle AI", "New chat", "Settings", "Devices")) compose.onNodeWithText(entry).assertIsDisplayed()
    }

    @Test
    fun chatSendsStoresTitlesAndShowsTheStreamedReplyThenAnError(): Unit = StubServer(llm).use { server ->
        addModel(server)
        launch().use {
            send("Hello from the test")
            // The reply is drawn by MarkdownText as TextViews, so it is found through the view
            // tree rather than through Compose semantics.
            until { viewTexts().any { it.startsWith("You said: \"Hello from the test\"") } }
            assertEquals("true", llm.chatRequests.single().str("stream"))
            // The thread takes its title from the first user message once both messages are
            // stored.
            until { runBlocking { threadRepo.listThreads() }.singleOrNull()?.title == "Hello from the test" }
            val thread = runBlocking { threadRepo.listThreads() }.single()
            val stored = runBlocking { threadRepo.listMessages(thread.id) }.associate { it.role to it.content }
            assertEquals(setOf("user", "assistant"), stored.keys)
            assertTrue(stored.getValue("assistant").startsWith("You said: \"Hello from the test\""))

            // The stub rejects the wrong key, and its error text is shown on screen.
            runBlocking { modelRepo.upsertModel(modelRepo.listModels().single().config, "sk-wrong") }
            send("Again")
            waitText("Incorrect API key provided", substring = true)

            // dragging the list back while a reply streams stops it following the reply
            runBlocking { modelRepo.upsertModel(modelRepo.listModels().single().config, llm.apiKey) }
            // A 100 ms delay keeps the long reply streaming while the list is dragged.
            llm.streamDelayMs = 100
            send("Please give a long answer ".repeat(12))
            val lists = compose.onAllNodes(hasScrollToIndexAction()) // the drawer's too, off screen
            // The drawer's list sits at a negative x, so the first list with x >= 0 is the chat.
            val chat = lists.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.x >= 0f }
            // The list counts as at the end when its vertical scroll value equals its maximum.
            fun atEnd() = lists[chat].fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].let { it.value() == it.maxValue() }
            until { viewTexts().any { it.startsWith("You said: \"Please") } && atEnd() }
            lists[chat].performTouchInput { swipeDown() }
            val swiped = System.currentTimeMillis()
            until { System.currentTimeMillis() - swiped > 1_500 } // more of the reply arrives
            // Had the list kept following the reply, the text that arrived after the swipe would
            // have scrolled it back to the end.
            assertFalse(atEnd())
            compose.onNodeWithText("Stop").performClick()
        }
    }

    @Test
    fun drawerListsPagesSelectsStartsNewAndDeletesThreads() {
        runBlocking {
            // Each thread gets one message so that selecting it shows content.
            for (i in 1..25) threadRepo.createThread("Thread $i").also { threadRepo.addMessage(it, "user", "Message $i", null, null, false) }
        }
        launch().use {
            openDrawer()
            waitText("Thread 25")
            // Threads list newest first, and the first page stops before "Thread 1".
            compose.onNodeWithText("Thread 1").assertDoesNotExist()
            val list = compose.onNode(hasScrollToIndexAction()) // the drawer's (an empty chat has no list)
            list.performScrollToIndex(19)
            // Scrolling to index 24 fails until the next page has been appended, so it is retried.
            until { runCatching { list.performScrollToIndex(24) }.isSuccess } // 20 more shown at the end
            waitText("Thread 1")
            compose.onNodeWithText("Thread 1").performClick()
            waitText("Message 1")

            openDrawer()
            compose.onNodeWithText("New chat").performClick()
            waitText("Start a new conversation")

            openDrawer()
            list.performScrollToIndex(0)
            waitText("Thread 25")
            // Targets the "×" button in the row that holds "Thread 25"; the unmerged tree exposes
            // the button as its own node.
            compose.onNode(hasText("\u00D7") and hasAnyAncestor(hasAnyChild(hasText("Thread 25"))), useUnmergedTree = true).performClick()
            waitText("Delete \"Thread 25\"?")
            compose.onNodeWithText("Delete").performClick()
            // The thread must be gone both from storage and from the screen.
            until { runBlocking { threadRepo.listThreads() }.size == 24 }
            until { compose.onAllNodesWithText("Thread 25").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun modelPickerListsChatModelsWithKeyAndTheChoiceAnswersNext(): Unit = StubServer(llm).use { server ->
        addModel(server, "NoKey", "nokey-model", key = "")
        val alpha = addModel(server, "Alpha", "alpha-model")
        val beta = addModel(server, "Beta", "beta-model")
        addModel(server, "Eye", "eye-model", type = "vision")
        runBlocking { settingsRepo.updateSettings(settingsRepo.getSettings().copy(defaultChatModelId = beta)) }
        launch().use {
            // The picker button shows the current default model's name.
            waitText("Beta")
            compose.onNodeWithText("Beta").performClick()
            waitText("Alpha")
            compose.onNodeWithText("NoKey").assertDoesNotExist()
            compose.onNodeWithText("Eye").assertDoesNotExist()
            compose.onNodeWithText("Alpha").performClick()
            // Choosing a model stores it as the default, and the next message goes to it.
            until { runBlocking { settingsRepo.getSettings() }.defaultChatModelId == alpha }
            send("Which model?")
            until { llm.chatRequests.isNotEmpty() }
            assertEquals("alpha-model", llm.chatRequests.single().str("model"))
        }
    }

    @Test
    fun attachedFileShowsItsBadgeAndClears(): Unit = StubServer(llm).use { server ->
        addModel(server)
        llm.streamDelayMs = 100
        val file = File(app.cacheDir, "notes.txt").apply { writeText("alpha beta gamma") }
        launch().use {
            // while a reply streams the input is locked: the add button opens no menu
            send("Please give a long answer ".repeat(12))
            waitText("Stop")
            compose.onNodeWithContentDescription("Add attachment").performClick()
            // A single polling pass, so a menu opened by the click would already be composed.
            until { true }
            compose.onNodeWithText("File").assertDoesNotExist()
            compose.onNodeWithText("Stop").performClick()
            // Send returns once streaming has stopped.
            until { compose.onAllNodesWithContentDescription("Send").fetchSemanticsNodes().isNotEmpty() }

            compose.onNodeWithContentDescription("Add attachment").performClick()
            waitText("File")
            compose.onNodeWithText("File").performClick()
            answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
            // The badge shows the type and size: "alpha beta gamma" is 16 characters, so 16 B.
            waitText("application/octet-stream · 16 B")
            compose.onNodeWithContentDescription("Remove file").performClick()
            until { compose.onAllNodesWithContentDescription("Remove file").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun messageExportsAsPdfSavedWhereTheUserPicks(): Unit = StubServer(llm).use { server ->
        addModel(server)
        val out = ByteArrayOutputStream()
        val picked = Uri.parse("content://documents/picked.pdf")
        // Writes to the picked uri land in out.
        shadowOf(app.contentResolver).registerOutputStream(picked, out)
        launch().use {
            send("Hello export")
            waitText("Export")
            compose.onNodeWithText("Export").performClick()
            waitText("PDF")
            compose.onNodeWithText("PDF").performClick()
            waitText("Export ready")
            // Save opens a document-create picker, answered with the registered uri.
            compose.onNodeWithText("Save").performClick()
            answerPicker(Intent.ACTION_CREATE_DOCUMENT, picked)
            until { ShadowToast.getTextOfLatestToast() == "Export saved." }
            // ISO-8859-1 maps each byte to one character, so the "%PDF" header can be checked as
            // text.
            assertTrue(out.toString(Charsets.ISO_8859_1.name()).startsWith("%PDF"))
            // Export sends the model a chat request carrying this extraction instruction.
            assertTrue(llm.chatRequests.last().toString().contains("Extract the main article body"))
        }
    }
}
