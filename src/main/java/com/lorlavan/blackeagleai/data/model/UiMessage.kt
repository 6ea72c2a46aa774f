/*
 * Immutable record of one message: id, role, text, creation time and optional meta, which defaults
 * to null.
 */
package com.lorlavan.blackeagleai.data.model

data class UiMessage(
    val id: String,
    val role: String,
    val content: String,
    val createdAt: String,
    val meta: MessageMeta? = null
)
