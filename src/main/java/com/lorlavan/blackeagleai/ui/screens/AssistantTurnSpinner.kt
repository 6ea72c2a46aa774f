/*
 * Shows a small progress indicator with a one-line label. Below it comes one line per status task,
 * colored by statusColor, then one line per running tool when showToolExecution is set.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlavan.blackeagleai.ui.state.StatusTask
import com.lorlavan.blackeagleai.ui.theme.AppTheme

/**
 * Progress row below the last message while the assistant plans or answers, with the status tasks
 * and, when asked for, the running tools.
 */
@Composable
internal fun AssistantTurnSpinner(
    isPlanning: Boolean,
    isExecuting: Boolean,
    tasks: List<StatusTask>,
    runningTools: List<String>,
    showToolExecution: Boolean,
) {
    val palette = AppTheme.colors
    Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            // Planning outranks executing. Otherwise the first running tool names the work: tools
            // [search, fetch] give search, and an empty list gives Working....
            val label = when {
                isPlanning -> "Planning..."
                isExecuting -> "Thinking..."
                else -> runningTools.firstOrNull() ?: "Working..."
            }
            Text(label, color = palette.mutedText, style = MaterialTheme.typography.bodyMedium)
        }
        // Each task line reads its title, a middle dot, then its status.
        tasks.forEach { task ->
            Text("${task.title} · ${task.status}", color = statusColor(task.status, palette), style = MaterialTheme.typography.bodySmall)
        }
        // When this is false, at most one running tool shows, and only through the label above.
        if (showToolExecution) {
            runningTools.forEach { tool ->
                Text(tool, color = palette.statusRunning, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
