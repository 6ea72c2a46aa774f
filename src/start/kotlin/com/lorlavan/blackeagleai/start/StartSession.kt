// The start's session, run by Start.kt through JUnitCore (not part of `mvn test`: not named *Test).
// Robolectric creates BlackEagleApp from the manifest; the session runs the manifest's androidx.startup
// provider as Android would, adds a model pointing at the LLM stand-in and the Serper and Notion keys
// through the app's own settings code, launches MainActivity, prints the first screen's texts and saves
// a screenshot, then uses the app as a person would: a chat, each tool, saved exports, a Notion export,
// binding on the Devices screen, a task dispatched to another device and the worker's task round trip.
package com.lorlavan.blackeagleai.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.lorlavan.blackeagleai.MainActivity
import com.lorlavan.blackeagleai.data.config.ServerConfigLoader
import com.lorlavan.blackeagleai.data.db.DatabaseProvider
import com.lorlavan.blackeagleai.data.model.ModelConfig
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.data.security.SecureStore
import com.lorlavan.blackeagleai.ui.viewmodel.ChatViewModel
import com.lorlavan.blackeagleai.worker.DeviceTaskWorker
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/**
 * The fixed screen makes screenshot sizes predictable: 400x780 dp at xhdpi (2 px per dp) gives an
 * 800x1560 px window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric's Conscrypt would become the JVM's first security provider and break the TLS of the
// HTTPS stand-ins running beside it; the JDK's TLS (and -Djavax.net.ssl.trustStore) serves the app.
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartSession {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the database is first opened after the startup provider in session() has run, not
     * when the class is built.
     */
    private val settingsRepo by lazy { SettingsRepository(DatabaseProvider.get(app).settingDao()) }
    private lateinit var activity: Activity
    private lateinit var ui: Ui
    private lateinit var chat: ChatViewModel
    /**
     * Names of the parts that threw. The session keeps going through the rest and fails only at
     * the end.
     */
    private val failed = mutableListOf<String>()

    @Test
    fun session() {
        println("Application created from the manifest: ${app.javaClass.name}")
        // Robolectric does not start manifest providers by itself. The startup provider is run
        // here, before the activity, as Android runs providers before any activity.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // Registered under its authority so the uris handed back to the pickers (PickedFiles.uri)
        // resolve to files in PickedFiles.dir.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        addModelAndKeys()
        // frames only as the session's clock advances (Ui.settle), so endless animations (a cursor's
        // blink, a spinner) cannot keep the main looper busy forever
        ShadowChoreographer.setPaused(true)
        // One frame per 16 ms (about 60 fps), the same step Ui.settle advances the clock by.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // setup() takes the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ui = Ui(activity)
        // The activity's own ViewModelProvider returns the instance the screen uses, so the
        // session reads the same state the UI shows.
        chat = ViewModelProvider(activity as MainActivity)[ChatViewModel::class.java]
        // 1500 ms is 93 settle steps of 16 ms.
        ui.settle(1500)
        println("\n== The first screen ==")
        ui.texts().forEach { println("  $it") }
        ui.screenshot(File("target/start-screenshot.png"))

        // Each part catches its own failure, so later parts still run.
        part("Chat") { say("Hello BlackEagle! What can you do for me today?") }
        part("Tools") {
            say("webSearch black eagle bird of prey")
            // The file must exist before attach() hands its uri to the app.
            File(PickedFiles.dir, "field-notes.txt").apply { parentFile?.mkdirs() }.writeText(
                "Field notes: black eagles\nThey soar low over the forest canopy.\nThey raid nests for eggs and chicks.\n"
            )
            attach("field-notes.txt")
            say("analyzeDocument what are these notes about?")
            say("readUploadedFile purpose=raw, show me the raw content")
            drawPng("eagle.png")
            attach("eagle.png")
            say("extractVisionContent what is in this picture?")
            // The attachment is removed so the export turns that follow are sent without it.
            ui.click("[Remove file]")
        }
        part("Exports") {
            say("exportMdFile title=\"Eagle notes\"")
            saveExport()
            say("exportPdfFile title=\"Eagle notes\"")
            saveExport()
            say("exportDocxFile title=\"Eagle notes\"")
            saveExport()
            say("exportToNotion title=\"Black eagle notes\" content=\"Black eagles soar low.\nThey raid nests.\"")
            ui.screenshot(File("target/start-chat.png"))
        }
        // Read once here because the Devices part and the Desktop both use it.
        val serverBase = ServerConfigLoader.load(app).let { it.envs[it.defaultEnv].orEmpty() }
        part("Devices") {
            ui.click("[Menu]")
            ui.click("Devices")
            // The code is obtained from the server, as another device of the user would show it.
            val code = Desktop.bindCode(serverBase)
            println("Bind code from the device server: $code")
            ui.type("Bind Code", code)
            ui.click("Bind Device")
            // This waits for success or a failure text, so a failed bind does not sit out the full
            // timeout. && binds tighter than ||.
            ui.waitUntil("the bind") { ui.texts().any { it.startsWith("Device bound") || it.startsWith("Bind ") && "failed" in it } }
            ui.texts().filter { it.startsWith("Device") || it.startsWith("Bind") }.forEach { println("  $it") }
            // The session returns to the chat and opens a new chat, so the dispatch turn starts in
            // a fresh thread.
            ui.click("[Back]")
            ui.click("[Menu]")
            ui.click("New chat")
        }
        val desktop = Desktop(serverBase)
        println("\nAnother device of the user: ${desktop.id} (desktop)")
        // The 20 s wait inside the tool stays well under say()'s 120 s limit.
        part("Dispatch") { say("dispatchDeviceTask deviceType=desktop waitTimeoutMs=20000 count the words in: eagles soar high above the green forest") }
        part("Device worker") {
            // This is the id the worker reports under, so the desktop dispatches to it.
            val appDevice = runBlocking { settingsRepo.getSettings().deviceId }
            // dispatch blocks until answered (up to 60 s), so it runs on another thread while the
            // worker runs on this one.
            val answer = CompletableFuture.supplyAsync { desktop.dispatch(appDevice, "Summarize in one line why eagles matter to forests", 60_000) }
            // This gives the dispatch time to queue its task before the worker pulls. Without it
            // the worker may find nothing.
            Thread.sleep(500)
            // doWork is called directly, not scheduled through WorkManager.
            val worker = TestListenableWorkerBuilder.from(app, DeviceTaskWorker::class.java).build() as CoroutineWorker
            val result = runBlocking { worker.doWork() }
            println("DeviceTaskWorker on $appDevice: $result")
            // get throws after 60 s without an answer, and part() records that as a failure.
            println("The desktop's dispatch was answered: ${answer.get(60, TimeUnit.SECONDS)}")
        }
        desktop.close()
        // One check at the end lists every part that failed.
        check(failed.isEmpty()) { "Parts that failed: $failed" }
    }

    private fun part(name: String, block: () -> Unit) {
        println("\n== $name ==")
        // runCatching also catches errors thrown by check() and error() inside the part.
        runCatching(block).onFailure {
            failed += name
            // The chat state is printed to show where the turn stood when the part failed.
            val s = chat.state.value
            println("!! $name failed: $it\n   (chat: streaming=${s.isStreaming} planning=${s.isPlanning} tools=${s.runningTools} " +
                "messages=${s.messages.size} error=${s.error}; screen: ${ui.texts()})")
            // Spaces become dashes, e.g. "Device worker" is saved as
            // start-failed-Device-worker.png.
            ui.screenshot(File("target/start-failed-${name.replace(' ', '-')}.png"))
        }
    }

    private fun addModelAndKeys() = runBlocking {
        val db = DatabaseProvider.get(app)
        // BlackEagleApp stores its reporting device id in the settings as it starts; let that land first
        withTimeoutOrNull(10_000) { while (settingsRepo.getSettings().deviceId.isBlank()) delay(50) }
        val models = ModelRepository(db.modelDao(), SecureStore(app))
        val llm = System.getProperty("start.llm.url")
        val key = System.getProperty("start.llm.key")
        // An empty id lets upsertModel assign one. The returned id becomes the default chat model
        // below.
        val chatId = models.upsertModel(
            ModelConfig(id = "", type = "chat", name = "Stub chat", model = "stub-chat", endpoint = "$llm/v1", contextWindowTokens = 8192, isDefault = true),
            key
        )
        // The vision model uses the Azure API type, with the base URL and an API version instead
        // of a /v1 endpoint.
        models.upsertModel(
            ModelConfig(id = "", type = "vision", name = "Stub vision (Azure)", model = "stub-vision", endpoint = llm, apiType = "azure", apiVersion = "2024-06-01"),
            key
        )
        // copy() of the current settings keeps the device id stored at start.
        settingsRepo.updateSettings(
            settingsRepo.getSettings().copy(
                defaultChatModelId = chatId,
                serperApiKey = System.getProperty("start.serper.key"),
                notionToken = System.getProperty("start.notion.token"),
                notionParentPageId = "BlackEagleAI",
            )
        )
        // Only hasApiKey is printed, never the key itself.
        models.listModels().forEach { println("Model ${it.config.type} \"${it.config.name}\" at ${it.config.endpoint} (${it.config.apiType}), key kept: ${it.hasApiKey}") }
    }

    /** Types [text] into the chat box, sends it and waits for the turn to end; prints the tools' results and the reply. */
    private fun say(text: String) {
        // Messages from before this turn are skipped below, so only this turn's tools and reply
        // are printed.
        val before = chat.state.value.messages.size
        ui.type("", text)
        ui.click("[Send]")
        // The turn is done on an error, or once the stream and tools have stopped and at least two
        // new messages (user and assistant) exist with a non-blank reply. Tool turns take several
        // model rounds, hence 120 s.
        ui.waitUntil("the reply to \"$text\"", 120_000) {
            val s = chat.state.value
            s.error != null || (!s.isStreaming && s.runningTools.isEmpty() && s.messages.size >= before + 2 &&
                s.messages.last().role == "assistant" && s.messages.last().content.isNotBlank())
        }
        val s = chat.state.value
        println("> $text")
        s.messages.drop(before).filter { it.role == "tool" }.forEach {
            // Each tool result is flattened to one line and cut to 160 chars.
            println("  [${it.meta?.toolName} ${it.meta?.status}] ${it.content.replace("\n", " ").take(160)}")
        }
        println("< " + (s.error?.let { "error: $it" } ?: s.messages.last().content).replace("\n", "\n  "))
        // The error is printed first, then it fails the part.
        check(s.error == null) { s.error!! }
    }

    /** Picks [name] from target/start/files through the attachment menu's file picker. */
    private fun attach(name: String) {
        ui.click("[Add attachment]")
        ui.click("File")
        val shadow = shadowOf(activity)
        // This is the picker the app started from the attachment menu. Its intent identifies the
        // result to deliver.
        val picker = shadow.nextStartedActivityForResult ?: error("the file picker did not start")
        // RESULT_OK with a uri reaches the activity's result callback as a real picker's answer
        // would.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(PickedFiles.uri(name)))
        ui.waitUntil("the attachment") { chat.state.value.uploadedFile != null }
        println("Attached: ${chat.state.value.uploadedFile}")
    }

    /** Confirms the pending export and saves it where the (simulated) user picks, in target/start/files. */
    private fun saveExport() {
        ui.waitUntil("the export dialog") { chat.state.value.pendingExport != null }
        ui.click("Save")
        val shadow = shadowOf(activity)
        val saver = shadow.nextStartedActivityForResult ?: error("the save picker did not start")
        // EXTRA_TITLE carries the suggested file name. "export" is used if it is absent.
        val name = saver.intent.getStringExtra(Intent.EXTRA_TITLE) ?: "export"
        shadow.receiveResult(saver.intent, Activity.RESULT_OK, Intent().setData(PickedFiles.uri(name)))
        // The toast shows the app has finished writing the file.
        ui.waitUntil("the saved file") { ShadowToast.getTextOfLatestToast() != null }
        val file = File(PickedFiles.dir, name)
        // The first 40 bytes are printed as Latin-1 with non-printables as dots, e.g. a PDF shows
        // "%PDF" and a DOCX (a zip) shows "PK..".
        val head = file.readBytes().take(40).toByteArray().toString(Charsets.ISO_8859_1).replace(Regex("[^\\x20-\\x7e]"), ".")
        println("${ShadowToast.getTextOfLatestToast()} ${file.path}: ${file.length()} bytes, starts \"$head\"")
        // The toast is cleared so the next saveExport waits for a new one.
        ShadowToast.reset()
    }

    private fun drawPng(name: String) {
        // The image is 64x48 px. The black circle (r=16 at 32,24) spans x 16–48 and y 8–40.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawCircle(32f, 24f, 16f, Paint().apply { color = Color.BLACK })
        }
        File(PickedFiles.dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
