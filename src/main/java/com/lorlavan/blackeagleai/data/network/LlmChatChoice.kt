/*
 * Models one choice in a chat response; any field absent from the JSON decodes as null.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LlmChatChoice(
    val message: LlmMessage? = null,
    val index: Int? = null,
    @SerialName("finish_reason") val finishReason: String? = null,
)
