// Another device of the same user (a desktop client) for the start: binds with a code it asks the
// device server for, answers each task dispatched to it with a summary computed from the
// instruction, and dispatches a task to the app's device (the worker's round trip).
package com.lorlavan.blackeagleai.start

import com.lorlavan.blackeagleai.stubs.obj
import com.lorlavan.blackeagleai.stubs.str
import com.lorlavan.blackeagleai.stubs.stubJson
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Desktop(private val base: String) : AutoCloseable {
    private val bound = post(base, "/api/device/bind", """{"code":"${bindCode(base)}","deviceType":"desktop","deviceName":"Desktop (start)"}""")
    val id = bound.str("deviceId")!!
    private val token = bound.str("deviceToken")!!
    @Volatile private var running = true

    init {
        thread(isDaemon = true, name = "desktop-device") {
            while (running) {
                runCatching { answerOne() }.onFailure { println("desktop: ${it.message}") }
                Thread.sleep(200)
            }
        }
    }

    private fun answerOne() {
        val task = post(base, "/api/task/pull", "{}", this).obj("task") ?: return
        val taskId = task.str("taskId")!!
        val instruction = task.obj("payload").str("instruction").orEmpty()
        post(base, "/api/task/$taskId/event", """{"status":"running","message":"Desktop started","progress":0}""", this)
        val words = instruction.split(Regex("\\s+")).filter { it.isNotBlank() }
        val summary = "Desktop ran \"$instruction\": ${words.size} words, the longest \"${words.maxByOrNull { it.length }.orEmpty()}\"."
        post(base, "/api/task/$taskId/result", buildJsonObject { put("status", "done"); put("summary", summary) }.toString(), this)
    }

    /** Sends a task to [deviceId] and waits up to [waitMs] for its result, as the app's dispatch tool does. */
    fun dispatch(deviceId: String, instruction: String, waitMs: Long): JsonObject = post(
        base, "/api/task/dispatch",
        buildJsonObject { put("deviceId", deviceId); put("instruction", instruction); put("waitTimeoutMs", waitMs) }.toString(), this
    )

    override fun close() {
        running = false
    }

    companion object {
        private val http = OkHttpClient.Builder().readTimeout(150, TimeUnit.SECONDS).build()

        /** A new bind code from the device server, as its web page would show one. */
        fun bindCode(base: String): String = post(base, "/api/device/bind-code", "{}").str("code")!!

        private fun post(base: String, path: String, body: String, device: Desktop? = null): JsonObject {
            val request = Request.Builder().url(base + path).post(body.toRequestBody("application/json".toMediaType()))
            device?.let { request.header("Authorization", "Bearer ${it.token}").header("X-Device-Id", it.id) }
            return http.newCall(request.build()).execute().use { stubJson.parseToJsonElement(it.body!!.string()).jsonObject }
        }
    }
}
