/*
 * Holds one tool call's id, tool name and unparsed JSON argument text.
 */
package com.lorlavan.blackeagleai.domain

data class ChatToolCall(
    val id: String,
    val name: String,
    val arguments: String
)
