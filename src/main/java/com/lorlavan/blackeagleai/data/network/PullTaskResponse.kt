package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

/**
 * task is null when nothing is queued for the device.
 */
@Serializable
data class PullTaskResponse(
    val ok: Boolean = false,
    val task: RemoteTask? = null,
)
