/*
 * Serializable response model: fields missing from the input decode as null, except choices, which
 * decodes as an empty list.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LlmChatResponse(
    val id: String? = null,
    val choices: List<LlmChatChoice> = emptyList(),
    val usage: LlmUsage? = null,
)
