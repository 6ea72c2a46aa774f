/*
 * Draws one row of the thread list for index i, showing the thread's title and a delete button,
 * and highlights the row when it is the active thread. Tapping the row calls onSelectThread with
 * the thread id through ThreadSelectAction. Tapping the button writes the thread into the
 * pending-delete states through ThreadDeleteRequest. The class holds the list, the palette and the
 * shared states, and its invoke is called for each row with that row's index.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorlavan.blackeagleai.data.model.UiThread
import com.lorlavan.blackeagleai.ui.theme.AppPalette

class ThreadItemContent(
    private val items: List<UiThread>,
    private val activeThreadId: String,
    private val palette: AppPalette,
    private val onSelectThread: (String) -> Unit,
    private val pendingDeleteId: MutableState<String>,
    private val pendingDeleteTitle: MutableState<String>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val thread = items[i]
        val isActive = thread.id == activeThreadId
        // The highlight and the click area both include the 8 dp padding, since padding comes
        // last. Indication is null, so taps show no ripple. The click action is remembered per
        // onSelectThread and thread.
        val rowModifier = Modifier
            .fillMaxWidth()
            .background(
                if (isActive) palette.activeRowSurface else Color.Transparent,
                MaterialTheme.shapes.small,
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = remember(onSelectThread, thread) { ThreadSelectAction(onSelectThread, thread) },
            )
            .padding(horizontal = 8.dp, vertical = 8.dp)
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the title take all leftover width, which pushes the delete button to
            // the end of the row.
            Text(thread.title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            // The delete request is remembered per thread only, so it keeps the pending-delete
            // states it was first built with.
            IconButton(onClick = remember(thread) { ThreadDeleteRequest(pendingDeleteId, thread, pendingDeleteTitle) }) {
                Text("\u00D7")
            }
        }
    }
}
