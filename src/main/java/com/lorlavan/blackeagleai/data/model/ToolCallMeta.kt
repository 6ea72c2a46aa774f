/*
 * Serializable record of one tool call: its id, name and arguments as one string.
 */
package com.lorlavan.blackeagleai.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ToolCallMeta(
    val id: String,
    val name: String,
    val arguments: String
)
