/*
 * Serializable error carrying an optional message text, null when not sent.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LlmError(
    val message: String? = null
)
