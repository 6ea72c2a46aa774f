/*
 * Serializable record of one event report, naming the client, version, OS, architecture and
 * device; extra holds free string pairs and defaults to an empty map.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ClientReportPayload(
    val client: String,
    val event: String,
    val version: String,
    val os: String,
    val arch: String,
    val deviceId: String,
    val extra: Map<String, String> = emptyMap()
)
