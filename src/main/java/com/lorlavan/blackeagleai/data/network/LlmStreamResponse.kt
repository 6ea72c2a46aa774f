/*
 * Serializable reply; absent keys decode as null id, empty choices, null usage.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LlmStreamResponse(
    val id: String? = null,
    val choices: List<LlmChoice> = emptyList(),
    val usage: LlmUsage? = null
)
