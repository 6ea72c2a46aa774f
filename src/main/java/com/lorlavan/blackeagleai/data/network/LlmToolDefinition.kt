package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is an experimental kotlinx.serialization API, hence the opt-in; without it the
 * default type would be omitted.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class LlmToolDefinition(
    // Always written, even when left at the default.
    @EncodeDefault
    val type: String = "function",
    val function: LlmToolFunctionDefinition
)
