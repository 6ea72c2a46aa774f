/*
 * Result of one tool call: status, output text and optional export payload.
 */
package com.lorlavan.blackeagleai.domain

data class ToolExecutionResult(
    val status: String,
    val output: String,
    val export: ExportPayload? = null
)
