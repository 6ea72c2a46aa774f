package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

/**
 * include_usage asks the server for a final chunk carrying the token usage.
 */
@Serializable
data class LlmStreamOptions(
    val include_usage: Boolean,
)
