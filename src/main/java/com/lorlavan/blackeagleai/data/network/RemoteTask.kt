/*
 * Serializable task record with an id, a type string and a JSON payload that defaults to an empty
 * object.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class RemoteTask(
    val taskId: String,
    val type: String,
    val payload: JsonObject = JsonObject(emptyMap())
)
