/*
 * Holds a partial tool call, any of whose fields may be absent.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

/**
 * All fields default to null, so missing JSON keys still decode.
 */
@Serializable
data class LlmToolCallDelta(
    val index: Int? = null,
    val id: String? = null,
    val type: String? = null,
    val function: LlmToolFunctionCallDelta? = null
)
