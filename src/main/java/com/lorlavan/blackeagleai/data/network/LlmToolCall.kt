/*
 * Serializable tool call; absent id, type or function decode as null.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LlmToolCall(
    val id: String? = null,
    val type: String? = null,
    val function: LlmToolFunctionCall? = null
)
