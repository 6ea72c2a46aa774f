/*
 * Draws the settings tab row as a lazy list item and takes the selected tab from the shared index
 * state.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class SettingsTabRowItem(private val tabIndex: MutableIntState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TabRow(
            selectedTabIndex = tabIndex.intValue,
            tabs = { settingsTabs(tabIndex) },
        )
    }
}
