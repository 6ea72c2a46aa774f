package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

/**
 * status is the task's state when the server answered ("done", "failed", or "pending" when the
 * wait ran out); error explains a refused dispatch.
 */
@Serializable
data class DispatchDeviceTaskResponse(
    val ok: Boolean = false,
    val status: String? = null,
    val summary: String? = null,
    val message: String? = null,
    val error: String? = null,
)
