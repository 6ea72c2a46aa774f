// Shared plumbing of the tests: a rule around each test's app, polling that runs the main looper,
// the app's own repositories over its database, and the stand-ins' servers.
package com.lorlavan.blackeagleai

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.lorlavan.blackeagleai.data.db.DatabaseProvider
import com.lorlavan.blackeagleai.data.model.ModelConfig
import com.lorlavan.blackeagleai.data.network.DeviceApiClient
import com.lorlavan.blackeagleai.data.network.NotionApiClient
import com.lorlavan.blackeagleai.data.network.OpenAiCompatibleClient
import com.lorlavan.blackeagleai.data.network.SerperApiClient
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.data.security.SecureStore
import com.lorlavan.blackeagleai.domain.ToolRunner
import com.lorlavan.blackeagleai.domain.UploadedFileData
import com.lorlavan.blackeagleai.stubs.DeviceServerStub
import com.lorlavan.blackeagleai.stubs.StubServer
import com.lorlavan.blackeagleai.stubs.StubTls
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Waits for the app's start-up to store the device id (so its settings write cannot race the test's),
 * and afterwards clears the singletons the app keeps per process (its database, WorkManager, the view-model factory),
 * which Robolectric would otherwise carry from this test's app into the next one's.
 * Each test class also installs the AndroidKeyStore stand-in before its first app is created.
 */
class AppRule : ExternalResource() {
    override fun before() { awaitStarted() }

    override fun after() {
        // Blocks until the work is cancelled, so no worker is still running when the statics are
        // cleared.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        clear(DatabaseProvider::class.java, "instance")
        clear(WorkManagerImpl::class.java, "sDelegatedInstance", "sDefaultInstance")
        clear(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance") // holds the first test's app
    }

    /**
     * Private static fields are cleared by reflection. A renamed field fails here with
     * NoSuchFieldException.
     */
    private fun clear(owner: Class<*>, vararg statics: String) =
        statics.forEach { owner.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
}

val app: Application get() = ApplicationProvider.getApplicationContext()
/**
 * Each access builds repositories over the current test app's database, never over an earlier one.
 */
val db get() = DatabaseProvider.get(app)
val settingsRepo get() = SettingsRepository(db.settingDao())
val threadRepo get() = ThreadRepository(db.threadDao(), db.messageDao())
val modelRepo get() = ModelRepository(db.modelDao(), SecureStore(app))

/** Runs the main looper (and [idle]) until [get] gives a value other than null/false, or fails after [timeoutMs]. */
fun <T> await(what: String, timeoutMs: Long = 15_000, idle: () -> Unit = {}, get: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        idle()
        val value = get()
        // false counts as not ready, so Boolean conditions can be passed directly.
        if (value != null && value != false) return value
        // Checked after the first try, so a condition that already holds returns even if the time
        // is up.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(5)
    }
}

/**
 * A blank id maps to null, so the wait goes on until start-up has stored one.
 */
fun awaitStarted(): String = await("device id in settings") { runBlocking { settingsRepo.getSettings().deviceId }.ifBlank { null } }

/** A chat model of the LLM stand-in at [llm], stored with [key] as the Settings screen stores it. */
fun addModel(llm: StubServer, name: String = "Stub", model: String = "stub-chat", key: String = "sk-stub-llm", type: String = "chat") =
    addModel(llm.baseUrl + "/v1", name, model, key, type)

/**
 * A blank id asks for a new model. The id it returns is what tests compare against.
 */
fun addModel(endpoint: String, name: String, model: String = "stub-chat", key: String = "sk-stub-llm", type: String = "chat") =
    runBlocking { modelRepo.upsertModel(ModelConfig("", type, name, model, endpoint), key) }

/** The device-server stand-in on the address of src/main/assets/server-config.json. */
fun deviceServer(stub: DeviceServerStub = DeviceServerStub()) = StubServer(stub, 18480)

/** A client that reaches Serper's and Notion's fixed https URLs on the HTTPS stand-in at [server]. */
fun tlsClient(server: StubServer): OkHttpClient = StubTls.client().newBuilder().addInterceptor { chain ->
    val request = chain.request()
    chain.proceed(request.newBuilder().url(request.url.newBuilder().port(server.server.port).build()).build())
}.build()

/** The app's ToolRunner as ChatViewModel builds it, on [http]. */
fun tools(http: OkHttpClient, file: UploadedFileData? = null) = ToolRunner(
    app, settingsRepo, NotionApiClient(http), SerperApiClient(http), { file }, modelRepo, OpenAiCompatibleClient(http), DeviceApiClient(http)
)
