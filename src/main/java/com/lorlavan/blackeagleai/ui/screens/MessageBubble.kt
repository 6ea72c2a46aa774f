package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlavan.blackeagleai.data.model.UiMessage
import com.lorlavan.blackeagleai.ui.components.MarkdownText
import com.lorlavan.blackeagleai.ui.state.ExportType
import com.lorlavan.blackeagleai.ui.theme.AppTheme
import com.lorlavan.blackeagleai.ui.util.DocumentHeuristics

/**
 * One chat message. A user message can be put back into the input; an assistant reply is drawn
 * as markdown with an export menu (Markdown, PDF, DOCX, Notion); a tool message that carries an
 * export offers to save it as a file.
 */
@Composable
internal fun MessageBubble(
    msg: UiMessage,
    onExport: (ExportType, String, String) -> Unit,
    onSaveExport: (ExportType, String, String) -> Unit,
    fillInput: (String) -> Unit,
    inputLocked: Boolean,
) {
    val palette = AppTheme.colors
    val isUser = msg.role == "user"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier
                .fillMaxWidth(if (isUser) 0.85f else 1f)
                .background(if (isUser) palette.cardSurface else palette.chatWindow, MaterialTheme.shapes.medium)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            when (msg.role) {
                "user" -> {
                    Text(msg.content, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                    TextButton(onClick = { fillInput(msg.content) }, enabled = !inputLocked) { Text("Edit") }
                }
                "tool" -> {
                    val meta = msg.meta
                    val type = exportTypeOf(meta?.exportType)
                    val title = meta?.exportTitle.orEmpty().ifBlank { "document" }
                    Text("Export ready: $title", color = palette.mutedText)
                    if (type != null && type != ExportType.Notion) {
                        TextButton(onClick = { onSaveExport(type, title, meta?.exportContent.orEmpty()) }) { Text("Save file") }
                    }
                }
                else -> {
                    MarkdownText(markdown = msg.content, modifier = Modifier.fillMaxWidth())
                    var menuExpanded by remember { mutableStateOf(false) }
                    Box {
                        TextButton(onClick = { menuExpanded = true }) { Text("Export") }
                        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                            val title = DocumentHeuristics.deriveTitle(msg.content)
                            listOf(
                                ExportType.Markdown to "Markdown",
                                ExportType.Pdf to "PDF",
                                ExportType.Docx to "DOCX",
                                ExportType.Notion to "Notion",
                            ).forEach { (type, label) ->
                                DropdownMenuItem(text = { Text(label) }, onClick = {
                                    menuExpanded = false
                                    onExport(type, title, msg.content)
                                })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps an export tool's type tag to its ExportType; an unknown tag gives null.
 */
internal fun exportTypeOf(type: String?): ExportType? = when (type?.trim()?.lowercase()) {
    "md", "markdown" -> ExportType.Markdown
    "pdf" -> ExportType.Pdf
    "docx" -> ExportType.Docx
    "notion" -> ExportType.Notion
    else -> null
}
