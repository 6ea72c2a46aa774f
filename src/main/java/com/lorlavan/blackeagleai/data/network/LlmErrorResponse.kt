/*
 * Serializable wrapper around an optional error object; a body lacking it decodes with error null.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LlmErrorResponse(
    val error: LlmError? = null
)
