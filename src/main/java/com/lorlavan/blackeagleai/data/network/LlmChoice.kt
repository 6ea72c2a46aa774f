/*
 * Serializable choice model: every field defaults to null when absent, and finishReason is read
 * from the key finish_reason.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LlmChoice(
    val delta: LlmChoiceDelta? = null,
    val index: Int? = null,
    @SerialName("finish_reason")
    val finishReason: String? = null,
)
