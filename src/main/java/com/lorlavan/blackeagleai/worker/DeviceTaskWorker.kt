/*
 * Polls the configured server for at most one remote task per run and answers it with a local chat
 * completion. Each run rebuilds its repositories and clients and reads the device credentials from
 * settings. It then sends a heartbeat, pulls a task, reports the task as running, feeds its
 * instruction through ChatEngine into a new thread, and posts the result. Missing credentials, no
 * server address or no pending task end the run early as a success.
 */
package com.lorlavan.blackeagleai.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lorlavan.blackeagleai.data.config.ServerConfigLoader
import com.lorlavan.blackeagleai.data.db.DatabaseProvider
import com.lorlavan.blackeagleai.data.network.DeviceApiClient
import com.lorlavan.blackeagleai.data.network.HttpClientProvider
import com.lorlavan.blackeagleai.data.network.OpenAiCompatibleClient
import com.lorlavan.blackeagleai.data.network.TaskEventRequest
import com.lorlavan.blackeagleai.data.network.TaskResultRequest
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.data.security.SecureStore
import com.lorlavan.blackeagleai.domain.ChatEngine
import com.lorlavan.blackeagleai.util.Time
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class DeviceTaskWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val db = DatabaseProvider.get(applicationContext)
        val settingsRepo = SettingsRepository(db.settingDao())
        val threadRepo = ThreadRepository(db.threadDao(), db.messageDao())
        val modelRepo = ModelRepository(db.modelDao(), SecureStore(applicationContext))
        val httpClient = HttpClientProvider.create()
        val deviceClient = DeviceApiClient(httpClient)
        val chatEngine = ChatEngine(
            appContext = applicationContext,
            threadRepository = threadRepo,
            modelRepository = modelRepo,
            settingsRepository = settingsRepo,
            client = OpenAiCompatibleClient(httpClient)
        )

        val settings = settingsRepo.getSettings()
        val deviceId = settings.deviceId
        val deviceToken = settings.deviceToken
        val baseUrl = resolveServerBase()
        // Any blank credential or address skips all network calls. Returning success keeps the
        // periodic job on its normal schedule instead of retrying.
        if (deviceId.isBlank() || deviceToken.isBlank() || baseUrl.isBlank()) {
            return Result.success()
        }

        deviceClient.heartbeat(baseUrl, deviceId, deviceToken)
        // A null task means nothing is pending. The heartbeat, the pull and the running event sit
        // outside the try below, so their exceptions leave doWork rather than being reported as a
        // failed task.
        val task = deviceClient.pullTask(baseUrl, deviceId, deviceToken).task ?: return Result.success()

        // A missing, null or blank instruction falls back to a default prompt. A missing
        // systemPrompt becomes an empty string.
        val instruction = task.payload["instruction"]?.jsonPrimitive?.contentOrNull.orEmpty()
            .ifBlank { "Handle the task and provide a short summary." }
        val systemPrompt = task.payload["systemPrompt"]?.jsonPrimitive?.contentOrNull.orEmpty()

        deviceClient.sendEvent(
            baseUrl,
            deviceId,
            deviceToken,
            task.taskId,
            TaskEventRequest(status = "running", message = "Task started", progress = 0)
        )

        return try {
            val threadId = threadRepo.createThread("Remote Task")
            // Streamed tokens are ignored, and only the full returned output is reported.
            val output = chatEngine.streamChat(
                threadId = threadId,
                content = instruction,
                systemPrompt = systemPrompt,
                onToken = {}
            )
            val summary = output.ifBlank { "Task completed." }
            deviceClient.sendResult(
                baseUrl,
                deviceId,
                deviceToken,
                task.taskId,
                TaskResultRequest(
                    status = "done",
                    summary = summary,
                    metrics = mapOf("charCount" to summary.length.toString()),
                    logs = emptyList()
                )
            )
            Result.success()
        } catch (e: Exception) {
            // Failures are reported to the server; the work itself still counts as done.
            deviceClient.sendResult(
                baseUrl,
                deviceId,
                deviceToken,
                task.taskId,
                TaskResultRequest(
                    status = "failed",
                    summary = "Task failed",
                    metrics = mapOf("errorAt" to Time.nowIso()),
                    logs = listOf(e.message ?: "")
                )
            )
            Result.success()
        }
    }

    /**
     * Prefers the URL of the default environment, otherwise the first listed one. With no
     * environments the result is blank, which makes doWork skip the run.
     */
    private fun resolveServerBase(): String {
        val config = ServerConfigLoader.load(applicationContext)
        return config.envs[config.defaultEnv] ?: config.envs.values.firstOrNull().orEmpty()
    }
}
