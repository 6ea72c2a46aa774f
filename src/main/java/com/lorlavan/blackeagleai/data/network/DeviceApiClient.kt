package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blocking client of the device server; run it off the main thread. Every call is a JSON POST
 * under baseUrl. Calls made for a bound device send its token as a bearer token and its id in
 * X-Device-Id. A reply body that is not the expected JSON throws.
 */
class DeviceApiClient(
    private val httpClient: OkHttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // bind and reportClient pass no id or token, so they send neither the Authorization nor the
    // X-Device-Id header.
    fun bind(baseUrl: String, request: DeviceBindRequest): DeviceBindResponse =
        post(baseUrl, "/api/device/bind", null, null, request)

    fun unbind(baseUrl: String, deviceId: String, deviceToken: String): DeviceApiResponse =
        post(baseUrl, "/api/device/unbind", deviceId, deviceToken, idBody(deviceId))

    // Only the ok flag is returned. A reply without "ok" reads as false through
    // DeviceApiResponse's default.
    fun heartbeat(baseUrl: String, deviceId: String, deviceToken: String): Boolean =
        post<JsonObject, DeviceApiResponse>(baseUrl, "/api/device/heartbeat", deviceId, deviceToken, idBody(deviceId)).ok

    fun reportClient(baseUrl: String, payload: ClientReportPayload): DeviceApiResponse =
        post(baseUrl, "/api/client/report", null, null, payload)

    fun pullTask(baseUrl: String, deviceId: String, deviceToken: String): PullTaskResponse =
        post(baseUrl, "/api/task/pull", deviceId, deviceToken, idBody(deviceId))

    fun sendEvent(baseUrl: String, deviceId: String, deviceToken: String, taskId: String, event: TaskEventRequest): DeviceApiResponse =
        post(baseUrl, "/api/task/$taskId/event", deviceId, deviceToken, event)

    fun sendResult(baseUrl: String, deviceId: String, deviceToken: String, taskId: String, result: TaskResultRequest): DeviceApiResponse =
        post(baseUrl, "/api/task/$taskId/result", deviceId, deviceToken, result)

    /**
     * The server answers once the target device has reported a result or waitTimeoutMs has passed.
     */
    fun dispatchTask(baseUrl: String, deviceId: String, deviceToken: String, request: DispatchDeviceTaskRequest): DispatchDeviceTaskResponse =
        post(baseUrl, "/api/task/dispatch", deviceId, deviceToken, request)

    // Builds the shared body {"deviceId":"<id>"} used by unbind, heartbeat and pullTask.
    private fun idBody(deviceId: String) = JsonObject(mapOf("deviceId" to JsonPrimitive(deviceId)))

    // Error statuses carry a JSON body too, e.g. {"ok":false,"error":"..."}, decoded like any other.
    private inline fun <reified Req, reified Res> post(baseUrl: String, path: String, deviceId: String?, deviceToken: String?, body: Req): Res {
        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .post(json.encodeToString(body).toRequestBody(jsonMediaType))
        deviceToken?.let { builder.addHeader("Authorization", "Bearer $it") }
        deviceId?.let { builder.addHeader("X-Device-Id", it) }
        // use closes the response. The HTTP status is never checked, so any status is decoded as
        // Res. A missing body becomes "", which fails to decode and throws.
        val text = httpClient.newCall(builder.build()).execute().use { it.body?.string().orEmpty() }
        // Decodes into the reified Res with this client's Json, which by default ignores keys Res
        // does not declare.
        return json.decodeFromString(text)
    }
}
