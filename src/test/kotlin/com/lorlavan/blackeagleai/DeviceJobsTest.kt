/*
 * Checks device binding, the device task worker and start-up reporting against one
 * DeviceServerStub that stays up for the whole class. The stub starts in @BeforeClass, before any
 * test's app exists, so the app's own install and startup reports land in its reports list.
 * reports() narrows those reports down to this app's device id. Before each test all WorkManager
 * work is cancelled, and the worker then runs only through work(). Before that, bind() stores a
 * device id and token in settings, and task() queues an instruction for that device.
 */
package com.lorlavan.blackeagleai

import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.lorlavan.blackeagleai.data.network.DeviceApiClient
import com.lorlavan.blackeagleai.data.network.DeviceBindRequest
import com.lorlavan.blackeagleai.data.network.HttpClientProvider
import com.lorlavan.blackeagleai.data.reporting.ClientReporting
import com.lorlavan.blackeagleai.stubs.AndroidKeyStoreStub
import com.lorlavan.blackeagleai.stubs.DeviceServerStub
import com.lorlavan.blackeagleai.stubs.LlmStub
import com.lorlavan.blackeagleai.stubs.StubServer
import com.lorlavan.blackeagleai.stubs.obj
import com.lorlavan.blackeagleai.stubs.str
import com.lorlavan.blackeagleai.ui.viewmodel.DeviceViewModel
import com.lorlavan.blackeagleai.worker.DeviceTaskWorker
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Device binding, the background worker and client reporting, against the device-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    @get:Rule val appRule = AppRule()

    companion object {
        /** Up before each test's app is created, so the app's start-up reports reach it. */
        val server = DeviceServerStub()
        // lateinit because it is set only in up(); it is kept so that down() can close it.
        private lateinit var running: StubServer

        @JvmStatic @BeforeClass fun up() {
            AndroidKeyStoreStub.install()
            // The key store stub is installed before the server starts, and both are ready before
            // the first test's app is created.
            running = deviceServer(server)
        }

        @JvmStatic @AfterClass fun down() = running.close()
    }

    /** The app's own periodic run of the worker is stopped, so only the test runs it. */
    @Before fun noPolling() { WorkManager.getInstance(app).cancelAllWork().result.get() }

    /**
     * Read from settings on every access, so it follows binds and unbinds; after an unbind it
     * reads as "".
     */
    private val deviceId get() = runBlocking { settingsRepo.getSettings() }.deviceId

    /**
     * The stub lives for the whole class, so reports carrying other device ids are left out.
     */
    private fun reports() = server.reports.filter { it.str("deviceId") == ClientReporting.getOrCreateDeviceId(app) }

    /** Binds as the Devices screen does, leaving the id and token in settings; returns the device id. */
    private fun bind(): String {
        // Binds with a fresh one-time code issued by the stub.
        val bound = DeviceApiClient(HttpClientProvider.create())
            .bind(running.baseUrl, DeviceBindRequest(server.issueBindCode(), "android", "test"))
        // Stores the id and token in settings, where the worker looks for them.
        runBlocking { settingsRepo.updateSettings(settingsRepo.getSettings().copy(deviceId = bound.deviceId, deviceToken = bound.deviceToken)) }
        return bound.deviceId
    }

    /**
     * Queues the instruction for the device id stored in settings; the tests read the returned
     * task's status, events and result after the worker has run.
     */
    private fun task(instruction: String) = server.enqueueTask(deviceId, JsonObject(mapOf("instruction" to JsonPrimitive(instruction))))

    /**
     * Builds one DeviceTaskWorker and runs a single pass of it in a blocking way, returning its
     * Result.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder<DeviceTaskWorker>(app).build().doWork() }

    @Test
    fun deviceBindsWithACodeSendsAHeartbeatAndUnbinds() {
        val vm = DeviceViewModel(app)
        // Waits until the view model has loaded a non-blank server base before binding.
        await("server base") { vm.state.value.serverBase.ifBlank { null } }
        // The code is padded with spaces, yet the bind must still succeed.
        vm.updateBindCode(" ${server.issueBindCode()} ")
        vm.bindDevice()
        await("bound") { vm.state.value.message == "Device bound. Heartbeat sent." }
        val device = server.devices.getValue(deviceId)
        // Binding sent exactly one heartbeat, and the token stored in settings matches the stub's
        // record.
        assertEquals(listOf(1, device.token), listOf(device.heartbeats, runBlocking { settingsRepo.getSettings() }.deviceToken))

        vm.unbindDevice()
        await("unbound") { vm.state.value.message == "Device unbound." }
        assertTrue(!server.devices.containsKey(device.id))
        // Unbinding removes the device from the stub and clears the stored id.
        assertEquals("", deviceId)
    }

    @Test
    fun workerHeartbeatsPullsATaskRunsItThroughChatAndSendsEventsAndResult(): Unit = StubServer(LlmStub()).use { llm ->
        addModel(llm)
        val id = bind()
        val task = task("Summarize the worker run")
        // One pass heartbeats once, sends a single running event and marks the task done. Its
        // summary starts with the stub's reply, and it opens a thread titled Remote Task.
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals(1, server.devices.getValue(id).heartbeats)
        assertEquals("running", task.events.single().str("status"))
        assertEquals("done", task.status)
        assertTrue(task.result.str("summary")!!.startsWith("You said: \"Summarize the worker run\""))
        assertEquals("Remote Task", runBlocking { threadRepo.listThreads() }.single().title)
    }

    @Test
    fun workerWithoutBindingDoesNothingAndReportsAFailedTask(): Unit = StubServer(LlmStub()).use { llm ->
        val queued = server.enqueueTask(bind(), JsonObject(emptyMap()))
        // The device id stays in settings but the token is cleared, so the worker has no usable
        // binding.
        runBlocking { settingsRepo.updateSettings(settingsRepo.getSettings().copy(deviceToken = "")) }
        // Waits for both start-up reports first, so they cannot change the request count taken
        // next.
        await("start-up reports sent") { reports().size == 2 }
        val requests = running.server.requestCount
        assertEquals(ListenableWorker.Result.success(), work())
        // With no token the task stays queued, and the worker sent nothing to the device server.
        assertEquals(listOf("queued", requests), listOf(queued.status, running.server.requestCount))

        // Adds a model whose key the LLM stub rejects, then binds again, so the task run fails.
        addModel(llm, key = "sk-wrong")
        val id = bind()
        val failing = task("Anything")
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals("failed", failing.status)
        assertEquals("Task failed", failing.result.str("summary"))
        assertTrue(failing.result.toString().contains("Incorrect API key provided."))
        // A failed task still returns success to WorkManager. Its result holds the summary, the
        // stub's error text and metrics.errorAt, and exactly one heartbeat was sent.
        assertTrue(failing.result.obj("metrics").str("errorAt") != null && server.devices.getValue(id).heartbeats == 1)
    }

    @Test
    fun appStartReportsInstallAndStartupWithTheStoredDeviceId() {
        // await returns the list once both reports have arrived.
        val sent = await("install and startup") { reports().takeIf { it.size == 2 } }
        assertEquals(listOf("install", "startup"), sent.map { it.str("event") })
        assertEquals(deviceId, sent[0].str("deviceId"))
        assertEquals("BlackEagleAndroidClient", sent[1].str("client"))
        assertEquals("installer", sent[0].obj("extra").str("source"))
    }

    @Test
    fun laterStartsReportStartupOnlyAndAVersionChangeReportsAnUpdate(): Unit = runBlocking {
        await("first start reported") { reports().size == 2 }
        // Keeps the version from the first start as the expected target of the update.
        val version = reports().last().str("version")
        // A second start with the same version adds only a startup report.
        ClientReporting.reportOnStartup(app)
        assertEquals(listOf("install", "startup", "startup"), reports().map { it.str("event") })

        // Stores an older last version; commit writes it before the next start reads it.
        app.getSharedPreferences("client_meta", 0).edit().putString("last_version", "0.9").commit()
        ClientReporting.reportOnStartup(app)
        val update = reports()[3]
        // The next start sends update and then startup, and update carries the old version as from
        // and the current one as to.
        assertEquals(listOf("update", "startup"), reports().drop(3).map { it.str("event") })
        assertEquals(listOf("0.9", version), listOf(update.obj("extra").str("from"), update.obj("extra").str("to")))
    }
}
