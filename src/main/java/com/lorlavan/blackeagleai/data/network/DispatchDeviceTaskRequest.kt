package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Null fields are left out; the server picks the target by deviceId, else by deviceType.
 */
@Serializable
data class DispatchDeviceTaskRequest(
    val deviceId: String? = null,
    val deviceType: String? = null,
    val instruction: String? = null,
    val systemPrompt: String? = null,
    val payload: JsonObject? = null,
    val ttlMs: Long? = null,
    val waitTimeoutMs: Long? = null,
)
