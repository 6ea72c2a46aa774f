/*
 * Builds the top app bar, and its title, navigation icon and actions all follow the current route
 * string. On "chat" a menu button opens the drawer through the caller's coroutine scope. On
 * "settings" and "devices" a back arrow pops the back stack. The trailing actions go to
 * AppNavTopBarActions along with the chat state and the menu flag.
 */
package com.lorlavan.blackeagleai.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController

import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.viewmodel.ChatViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AppNavTopBar(
    barHeight: Dp,
    route: String?,
    scope: CoroutineScope,
    drawerState: DrawerState,
    navController: NavHostController,
    chatState: State<ChatUiState>,
    modelMenuExpanded: MutableState<Boolean>,
    chatVm: ChatViewModel
) {
    TopAppBar(
        title = {
            val title = when (route) {
                "chat" -> "Chat"
                "settings" -> "Settings"
                "devices" -> "Devices"
                else -> ""
            }
            Text(title)
        },
        modifier = Modifier.height(barHeight),
        navigationIcon = {
            when (route) {
                "chat" -> IconButton(onClick = { scope.launch { drawerState.open() } }) {
                    Icon(Icons.Default.Menu, "Menu")
                }
                "settings", "devices" -> IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Default.ArrowBack, "Back")
                }
            }
        },
        actions = {
            AppNavTopBarActions(route, chatState, barHeight, modelMenuExpanded, chatVm)
        }
    )
}
