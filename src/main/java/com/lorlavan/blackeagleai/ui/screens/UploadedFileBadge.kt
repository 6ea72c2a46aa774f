package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorlavan.blackeagleai.ui.state.UploadedFileUi
import com.lorlavan.blackeagleai.ui.theme.AppTheme

/**
 * The file attached to the chat, with its size and a button that clears it.
 */
@Composable
internal fun UploadedFileBadge(file: UploadedFileUi, onClear: () -> Unit) {
    val palette = AppTheme.colors
    Row(
        Modifier.fillMaxWidth().background(palette.badgeSurface, MaterialTheme.shapes.medium).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            Text("${file.mimeType} · ${formatSize(file.sizeBytes)}", color = palette.mutedText, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onClear) { Icon(Icons.Filled.Close, contentDescription = "Remove file") }
    }
}

private fun formatSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}
