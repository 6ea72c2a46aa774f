package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorlavan.blackeagleai.ui.state.PlanState
import com.lorlavan.blackeagleai.ui.theme.AppPalette
import com.lorlavan.blackeagleai.ui.theme.AppTheme

/**
 * Plan card: goal and status in a header that expands the steps; confirm and cancel while the plan
 * awaits approval.
 */
@Composable
internal fun PlanPanel(
    plan: PlanState,
    isExpanded: Boolean,
    onToggleExpand: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val palette = AppTheme.colors
    Column(
        Modifier.fillMaxWidth().background(palette.cardSurface, MaterialTheme.shapes.medium).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onToggleExpand), verticalAlignment = Alignment.CenterVertically) {
            Text("Plan: ${plan.goal}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text(plan.status, color = statusColor(plan.status, palette), style = MaterialTheme.typography.bodySmall)
            Text(if (isExpanded) " \u25B2" else " \u25BC", color = palette.mutedText)
        }
        if (isExpanded) {
            plan.steps.forEachIndexed { index, step ->
                Row(verticalAlignment = Alignment.Top) {
                    Text("${index + 1}. ${step.title}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(step.status, color = statusColor(step.status, palette), style = MaterialTheme.typography.bodySmall)
                }
                if (step.output.isNotBlank()) {
                    Text(step.output, color = palette.mutedText, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                }
            }
        }
        if (plan.awaitingApproval) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onConfirm) { Text("Confirm") }
                OutlinedButton(onClick = onCancel) { Text("Cancel") }
            }
        }
    }
}

/**
 * Colour of a plan, step or task status text.
 */
internal fun statusColor(status: String, palette: AppPalette): Color = when (status) {
    "running" -> palette.statusRunning
    "success", "done", "completed" -> palette.statusSuccess
    "failed", "error" -> palette.statusError
    else -> palette.statusNeutral
}
