/*
 * Builds the root screen: a modal navigation drawer around a scaffold whose top bar and body
 * follow the current navigation route. One nav controller, drawer state, coroutine scope and
 * ChatViewModel are created here and passed to the drawer content, top bar and nav graph, so all
 * three act on the same navigation and chat state. The route decides whether the drawer can be
 * swiped open.
 */
package com.lorlavan.blackeagleai.ui

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lorlavan.blackeagleai.ui.viewmodel.ChatViewModel

@Composable
fun AppNav() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the graph sets a destination the entry is null, so the screen is treated as "chat".
    val route = backStackEntry?.destination?.route ?: "chat"

    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val chatViewModel: ChatViewModel = viewModel()
    val chatState by chatViewModel.state.collectAsState()
    // Kept here as MutableState so the top bar can both read and toggle the model menu across
    // recompositions.
    val modelMenuExpanded = remember { mutableStateOf(false) }
    val hasActiveThread = chatState.activeThreadId != null
    val topBarHeight = 74.dp
    val keyboardController = LocalSoftwareKeyboardController.current

    // Hide the soft keyboard whenever the drawer opens.
    LaunchedEffect(drawerState) {
        // snapshotFlow emits only when isOpen changes, so hide() runs once per opening.
        snapshotFlow { drawerState.isOpen }
            .collect { isOpen ->
                if (isOpen) {
                    keyboardController?.hide()
                }
            }
    }

    ModalNavigationDrawer(
        drawerContent = {
            AppNavDrawerContent(
                route = route,
                scope = scope,
                drawerState = drawerState,
                chatViewModel = chatViewModel,
                navController = navController,
                hasActiveThread = hasActiveThread,
                chatState = chatState
            )
        },
        drawerState = drawerState,
        gesturesEnabled = route == "chat"
    ) {
        Scaffold(
            topBar = {
                AppNavTopBar(
                    barHeight = topBarHeight,
                    route = route,
                    scope = scope,
                    drawerState = drawerState,
                    navController = navController,
                    chatState = chatViewModel.state.collectAsState(),
                    modelMenuExpanded = modelMenuExpanded,
                    chatVm = chatViewModel
                )
            }
        ) { paddingValues ->
            AppNavGraph(
                navController = navController,
                chatVm = chatViewModel,
                padding = paddingValues
            )
        }
    }
}
