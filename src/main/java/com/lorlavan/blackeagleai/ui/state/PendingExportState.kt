/*
 * Holds one export awaiting confirmation: its target, title and content.
 */
package com.lorlavan.blackeagleai.ui.state

data class PendingExportState(
    val type: ExportType,
    val title: String,
    val content: String,
)
