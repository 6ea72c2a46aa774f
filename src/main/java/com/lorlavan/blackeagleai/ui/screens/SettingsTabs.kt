package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * Tabs of SettingsTabRowItem; each sets the shared index that SettingsCardItem reads.
 */
@Composable
internal fun settingsTabs(tabIndex: MutableIntState) {
    listOf("LLM", "Notion", "Search").forEachIndexed { index, label ->
        Tab(selected = tabIndex.intValue == index, onClick = { tabIndex.intValue = index }, text = { Text(label) })
    }
}
