package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

/** 任务进度事件。 */
@Serializable
data class TaskEventRequest(
    val status: String,
    val message: String,
    val progress: Int,
)
