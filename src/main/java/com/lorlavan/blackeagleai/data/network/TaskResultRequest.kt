package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

/** 任务结果回报。 */
@Serializable
data class TaskResultRequest(
    val status: String,
    val summary: String = "",
    val metrics: Map<String, String> = emptyMap(),
    val logs: List<String> = emptyList(),
)
