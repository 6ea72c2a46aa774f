/*
 * Reply to a file upload; decoding throws when id is missing.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LlmFileUploadResponse(
    val id: String,
)
