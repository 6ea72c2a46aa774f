/*
 * On the chat route only, shows a text button with the current model's name that opens a dropdown
 * of every model with an API key. Picking an entry sends its id to ChatViewModel.selectModel and
 * closes the menu. Whether the menu is open is held in the caller's MutableState, so this row only
 * reads and writes that flag.
 */
package com.lorlavan.blackeagleai.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.viewmodel.ChatViewModel

@Composable
internal fun RowScope.AppNavTopBarActions(
    route: String?,
    chatState: State<ChatUiState>,
    barHeight: Dp,
    modelMenuExpanded: MutableState<Boolean>,
    chatVm: ChatViewModel
) {
    if (route == "chat") {
        // Only models with an API key can be chosen, so the selected id is looked up in this
        // filtered list.
        val models = chatState.value.models.filter { it.hasApiKey }
        val selected = models.find { it.config.id == chatState.value.selectedModelId }
        // If the selected id is missing or belongs to a model without a key, the first usable
        // model's name is shown. For example, with A (keyed) and B (keyless) and B selected, the
        // label reads A. Only the label changes; selectedModelId is left as it is.
        val displayName = selected?.config?.name
            ?: models.firstOrNull()?.config?.name ?: "Select model"
        // With no keyed models the action area stays empty, so the menu cannot be opened.
        if (models.isNotEmpty()) {
            // fillMaxHeight with centred content keeps the button vertically centred in the bar,
            // and heightIn stops it from growing taller than barHeight.
            Box(
                modifier = Modifier.fillMaxHeight(),
                contentAlignment = Alignment.Center
            ) {
                TextButton(
                    onClick = { modelMenuExpanded.value = true },
                    modifier = Modifier.heightIn(max = barHeight),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = displayName,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The menu is anchored to this Box; dismissing it by tapping outside only clears
                // the flag and leaves the selection unchanged.
                DropdownMenu(
                    expanded = modelMenuExpanded.value,
                    onDismissRequest = { modelMenuExpanded.value = false }
                ) {
                    models.forEach { m ->
                        DropdownMenuItem(
                            text = { Text(m.config.name) },
                            onClick = {
                                chatVm.selectModel(m.config.id)
                                modelMenuExpanded.value = false
                            }
                        )
                    }
                }
            }
        }
    }
}
