package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlavan.blackeagleai.ui.theme.AppTheme

/**
 * Shown in place of the message list while the chat has no messages.
 */
@Composable
internal fun EmptyState() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text("Start a new conversation", color = AppTheme.colors.mutedText)
    }
}
