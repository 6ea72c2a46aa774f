// Stands in for the app's device server (server-config.json's base URL; DeviceApiClient's paths):
// binding with the codes it issues (issueBindCode() or POST /api/device/bind-code) to a device id and
// token, unbinding, heartbeats, client reports kept for inspection, a task queue per device, task
// events and results, and dispatch of a task to another bound device of the same user, answered when
// that device reports the result or waitTimeoutMs runs out. Every call but bind, bind-code and client
// report needs "Authorization: Bearer <token>" and "X-Device-Id".
package com.lorlavan.blackeagleai.stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class DeviceServerStub : Dispatcher() {
    class Device(val id: String, val token: String, val userId: String, val type: String, val name: String, val meta: JsonObject?) {
        @Volatile var heartbeats = 0
        @Volatile var lastSeenMs = 0L
    }

    class Task(val id: String, val from: String?, val to: String, val type: String, val payload: JsonObject, val expiresAtMs: Long) {
        val events = CopyOnWriteArrayList<JsonObject>()
        @Volatile var status = "queued"
        @Volatile var result: JsonObject? = null
    }

    /** Unused bind codes and the user each binds to. */
    val bindCodes = ConcurrentHashMap<String, String>()
    val devices = ConcurrentHashMap<String, Device>()
    val tasks = ConcurrentHashMap<String, Task>()
    /** Every client report (install / update / startup) as sent. */
    val reports = CopyOnWriteArrayList<JsonObject>()
    private val queues = ConcurrentHashMap<String, MutableList<Task>>()
    private val ids = AtomicInteger()
    private val random = SecureRandom()

    /** A new single-use bind code for [userId], as the server's web page would show it. */
    fun issueBindCode(userId: String = "user-1"): String {
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        bindCodes[code] = userId
        return code
    }

    /** Queues a task for [deviceId] (as another client of the server would); returns it. */
    fun enqueueTask(deviceId: String, payload: JsonObject, from: String? = null, ttlMs: Long = 3_600_000): Task {
        val task = Task("task-${ids.incrementAndGet()}", from, deviceId, "chat", payload, System.currentTimeMillis() + ttlMs)
        tasks[task.id] = task
        queues.getOrPut(deviceId) { CopyOnWriteArrayList() } += task
        return task
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (request.method != "POST") return reply(405, false, "Method not allowed")
        val body = request.jsonBody() ?: return reply(400, false, "Body is not JSON")
        when (path) {
            "/api/device/bind" -> return bind(body)
            // what the server's web page does when its user asks for a code (no login in the stand-in)
            "/api/device/bind-code" -> return reply(200, true, extra = mapOf("code" to issueBindCode(body.str("userId") ?: "user-1")))
            "/api/client/report" -> {
                reports += body
                return reply(200, true)
            }
        }
        val device = devices[request.getHeader("X-Device-Id").orEmpty()]
            ?.takeIf { request.getHeader("Authorization") == "Bearer ${it.token}" }
            ?: return reply(401, false, "Unknown device or wrong token")
        val taskPath = Regex("/api/task/([^/]+)/(event|result)").matchEntire(path)
        return when {
            path == "/api/device/unbind" -> {
                devices.remove(device.id)
                queues.remove(device.id)
                reply(200, true)
            }
            path == "/api/device/heartbeat" -> {
                device.heartbeats++
                device.lastSeenMs = System.currentTimeMillis()
                reply(200, true)
            }
            path == "/api/task/pull" -> pull(device)
            path == "/api/task/dispatch" -> dispatchTask(device, body)
            taskPath != null -> {
                val task = tasks[taskPath.groupValues[1]]?.takeIf { it.to == device.id }
                    ?: return reply(404, false, "No such task for this device")
                if (taskPath.groupValues[2] == "event") {
                    task.events += body
                    body.str("status")?.let { task.status = it }
                } else synchronized(task) {
                    task.result = body
                    task.status = body.str("status") ?: "done"
                    (task as Object).notifyAll()
                }
                reply(200, true)
            }
            else -> reply(404, false, "No route for $path")
        }
    }

    private fun bind(body: JsonObject): MockResponse {
        val code = (body.str("code") ?: body.str("bindCode")).orEmpty().trim().uppercase()
        val userId = bindCodes.remove(code) ?: return reply(400, false, "Invalid or used bind code")
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val device = Device(
            "dev-${ids.incrementAndGet()}", token, userId, body.str("deviceType").orEmpty().ifBlank { "android" },
            body.str("deviceName").orEmpty(), body.obj("deviceMeta") ?: body.obj("meta")
        )
        devices[device.id] = device
        return reply(200, true, extra = mapOf("deviceId" to device.id, "deviceToken" to token, "userId" to userId))
    }

    private fun pull(device: Device): MockResponse {
        val queue = queues[device.id] ?: return reply(200, true)
        val task = synchronized(queue) {
            queue.filter { it.expiresAtMs < System.currentTimeMillis() }.forEach { it.status = "expired"; queue.remove(it) }
            queue.removeFirstOrNull()
        } ?: return reply(200, true)
        task.status = "assigned"
        return jsonResponse(200, buildJsonObject {
            put("ok", true)
            put("task", buildJsonObject { put("taskId", task.id); put("type", task.type); put("payload", task.payload) })
        })
    }

    private fun dispatchTask(from: Device, body: JsonObject): MockResponse {
        val wantedId = body.str("deviceId")
        val wantedType = body.str("deviceType")
        val target = devices.values.filter { it.id != from.id && it.userId == from.userId }.firstOrNull {
            if (wantedId != null) it.id == wantedId else wantedType == null || it.type.equals(wantedType, ignoreCase = true)
        } ?: return reply(404, false, "No other bound device matches ${wantedId ?: wantedType ?: "any"}")
        val payload = (body.obj("payload") ?: JsonObject(emptyMap())) +
            listOfNotNull(body.str("instruction")?.let { "instruction" to JsonPrimitive(it) },
                body.str("systemPrompt")?.let { "systemPrompt" to JsonPrimitive(it) })
        val task = enqueueTask(target.id, JsonObject(payload), from.id, body.str("ttlMs")?.toLongOrNull() ?: 3_600_000)
        val deadline = System.currentTimeMillis() + (body.str("waitTimeoutMs")?.toLongOrNull() ?: 30_000).coerceIn(0, 120_000)
        val result = synchronized(task) {
            while (task.result == null && System.currentTimeMillis() < deadline) {
                (task as Object).wait((deadline - System.currentTimeMillis()).coerceAtLeast(1))
            }
            task.result
        }
        val extra = mapOf("taskId" to task.id, "deviceId" to target.id)
        return if (result == null) {
            reply(200, true, extra = extra + mapOf("status" to "pending", "message" to "Task ${task.id} queued for ${target.id}; no result yet."))
        } else {
            val logs = (result["logs"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
            reply(200, true, extra = extra + mapOf("status" to task.status, "summary" to result.str("summary").orEmpty(),
                "message" to "Task ${task.id} ${task.status} on ${target.id}. ${logs.joinToString("; ")}".trim()))
        }
    }

    private fun reply(code: Int, ok: Boolean, error: String? = null, extra: Map<String, String> = emptyMap()) =
        jsonResponse(code, JsonObject(mapOf<String, JsonElement>("ok" to JsonPrimitive(ok)) +
            listOfNotNull(error?.let { "error" to JsonPrimitive(it) }) + extra.mapValues { JsonPrimitive(it.value) }))
}
