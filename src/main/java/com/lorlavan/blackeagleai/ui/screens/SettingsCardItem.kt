/*
 * Renders the settings card as a lazy list item and shows one tab's content, chosen by the current
 * tab index. The view model, tab index and UI state arrive through the constructor, and invoke
 * reads the index and state values during composition, so a change to either recomposes the card.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorlavan.blackeagleai.ui.state.SettingsUiState
import com.lorlavan.blackeagleai.ui.viewmodel.SettingsViewModel

class SettingsCardItem(
    private val vm: SettingsViewModel,
    private val tabIndex: MutableIntState,
    private val state: State<SettingsUiState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(modifier = androidx.compose.ui.Modifier.fillMaxWidth()) {
            // Index 0 shows the LLM tab and 1 the Notion tab; any other value, including negative
            // ones, falls through to Search.
            when (tabIndex.intValue) {
                0 -> LlmTab(state.value, vm)
                1 -> {
                    val settings = state.value.settings
                    // Remembering the reference with vm as its key keeps the same callback
                    // instance across recompositions until the view model changes.
                    val onUpdate = remember(vm) { vm::updateSettings }
                    val onSave = remember(vm) { vm::saveSettings }
                    NotionTab(settings, onUpdate, onSave)
                }
                else -> {
                    val settings = state.value.settings
                    val onUpdate = remember(vm) { vm::updateSettings }
                    val onSave = remember(vm) { vm::saveSettings }
                    SearchTab(settings, onUpdate, onSave)
                }
            }
        }
    }
}
