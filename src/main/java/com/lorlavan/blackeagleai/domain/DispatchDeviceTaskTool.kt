/*
 * Exposes an LLM-callable tool that hands a task to another device through the configured server.
 * execute checks that a server base URL and this device's binding (id and token) exist. It then
 * parses the call's JSON arguments, builds a DispatchDeviceTaskRequest and sends it with
 * DeviceApiClient on the IO dispatcher. The reply becomes a ToolExecutionResult of "error" or
 * "success" with a short text, and the schema from definition lists the same keys execute reads.
 */
package com.lorlavan.blackeagleai.domain

import android.content.Context

import com.lorlavan.blackeagleai.data.config.ServerConfigLoader
import com.lorlavan.blackeagleai.data.network.DeviceApiClient
import com.lorlavan.blackeagleai.data.network.DispatchDeviceTaskRequest
import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.network.LlmToolFunctionDefinition
import com.lorlavan.blackeagleai.data.repo.SettingsRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DispatchDeviceTaskTool(
    private val context: Context,
    private val settingsRepo: SettingsRepository,
    private val deviceApiClient: DeviceApiClient,
    private val json: Json
) : ToolHandler {
    override val name: String = "dispatchDeviceTask"

    /**
     * No property is marked required, so the model may omit any argument; execute itself insists
     * on an instruction or a payload.
     */
    override fun definition(): LlmToolDefinition = LlmToolDefinition(
        function = LlmToolFunctionDefinition(
            name = name,
            description = "Dispatch a task to another authorized device via the server. Use deviceType like extension, desktop, android, webapp.",
            parameters = buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("deviceId", buildJsonObject { put("type", "string") })
                    put("deviceType", buildJsonObject { put("type", "string") })
                    put("instruction", buildJsonObject { put("type", "string") })
                    put("systemPrompt", buildJsonObject { put("type", "string") })
                    put("payload", buildJsonObject { put("type", "object") })
                    put("ttlMs", buildJsonObject { put("type", "integer") })
                    put("waitTimeoutMs", buildJsonObject { put("type", "integer") })
                })
            }
        )
    )

    /**
     * Validation problems return an "error" result instead of throwing; threadId is not used here.
     */
    override suspend fun execute(threadId: String, call: ChatToolCall): ToolExecutionResult {
        val settings = settingsRepo.getSettings()
        val serverBase = resolveServerBase()
        val deviceId = settings.deviceId.trim()
        val deviceToken = settings.deviceToken.trim()

        if (serverBase.isBlank()) {
            return ToolExecutionResult("error", "Server base URL is not configured.")
        }
        if (deviceId.isBlank() || deviceToken.isBlank()) {
            return ToolExecutionResult("error", "Device is not bound. Please bind this device first.")
        }

        val args = parseArgs(call.arguments)
        val instruction = readString(args, "instruction")
        // A payload that is not a JSON object, such as a string or array, becomes null instead of
        // failing the call.
        val payload = args?.get("payload")?.let { element ->
            runCatching { element.jsonObject }.getOrNull()
        }
        // Example: instruction "   " with payload {} is rejected, while a blank instruction with
        // payload {"url":"x"} passes.
        if (instruction.isBlank() && (payload == null || payload.isEmpty())) {
            return ToolExecutionResult("error", "Instruction or payload is required to dispatch a task.")
        }

        // Blank strings become null, so those request fields are left unset rather than sent
        // empty.
        val request = DispatchDeviceTaskRequest(
            deviceId = readString(args, "deviceId").takeIf { it.isNotBlank() },
            deviceType = readString(args, "deviceType").takeIf { it.isNotBlank() },
            instruction = instruction.takeIf { it.isNotBlank() },
            systemPrompt = readString(args, "systemPrompt").takeIf { it.isNotBlank() },
            payload = payload,
            ttlMs = readLong(args, "ttlMs"),
            waitTimeoutMs = readLong(args, "waitTimeoutMs")
        )

        // A non-ok response returns its error text, or "Dispatch failed." when that is null.
        return withContext(Dispatchers.IO) {
            val response = deviceApiClient.dispatchTask(serverBase, deviceId, deviceToken, request)
            if (!response.ok) {
                return@withContext ToolExecutionResult("error", response.error ?: "Dispatch failed.")
            }
            val summary = response.summary?.trim().orEmpty()
            val message = response.message?.trim().orEmpty()
            // Prefers the trimmed summary, then the trimmed message, else "Task completed.".
            val text = if (summary.isNotBlank()) summary else if (message.isNotBlank()) message else "Task completed."
            // Only a status of exactly "failed" maps to error; any other value, including null,
            // counts as success.
            val status = if (response.status == "failed") "error" else "success"
            ToolExecutionResult(status, text)
        }
    }

    /**
     * Blank or malformed arguments, or JSON whose root is not an object, yield null, which the
     * read helpers treat as every key missing.
     */
    private fun parseArgs(raw: String): JsonObject? {
        if (raw.isBlank()) return null
        return try {
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            null
        }
    }

    private fun readString(obj: JsonObject?, key: String): String {
        return obj?.get(key)?.jsonPrimitive?.contentOrNull.orEmpty()
    }

    /**
     * Accepts numbers or numeric strings: 30000 or "30000" give 30000L, while "1.5" or "abc" give
     * null, leaving that limit unset.
     */
    private fun readLong(obj: JsonObject?, key: String): Long? {
        val raw = obj?.get(key)?.jsonPrimitive?.contentOrNull?.trim()
        return raw.orEmpty().toLongOrNull()
    }

    // Uses the default environment's base URL, falling back to the first configured one.
    private fun resolveServerBase(): String {
        val config = ServerConfigLoader.load(context.applicationContext)
        val defaultBase = config.envs[config.defaultEnv]
        // If defaultEnv has no entry, the first value in envs is used; an empty map yields "",
        // which execute rejects as unconfigured.
        return defaultBase ?: config.envs.values.firstOrNull().orEmpty()
    }
}
