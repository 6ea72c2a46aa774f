/*
 * Draws the navigation drawer from ChatUiState and sends clicks to ChatViewModel and the
 * NavHostController. Thread rows are drawn by ThreadItemContent, which gets the two pending-delete
 * states. A nonempty id in them opens the confirmation dialog at the end; its confirm calls
 * deleteThread, and both of its buttons clear the states. LoadMoreThreadsCollector watches the
 * list layout and gets the shown count. Each navigation also closes the drawer in a coroutine on
 * the passed scope.
 */
package com.lorlavan.blackeagleai.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.lorlavan.blackeagleai.ui.screens.LoadMoreThreadsCollector
import com.lorlavan.blackeagleai.ui.screens.NullContentTypeLambda
import com.lorlavan.blackeagleai.ui.screens.ThreadItemContent
import com.lorlavan.blackeagleai.ui.screens.ThreadItemContentTypeLambda
import com.lorlavan.blackeagleai.ui.screens.ThreadItemKeyLambda
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.theme.AppTheme
import com.lorlavan.blackeagleai.ui.viewmodel.ChatViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drawer: new chat, the thread list (20 at first, 20 more each time its end is reached), a delete
 * confirmation, and the Settings and Devices entries.
 */
@Composable
internal fun AppNavDrawerContent(
    route: String,
    scope: CoroutineScope,
    drawerState: DrawerState,
    chatViewModel: ChatViewModel,
    navController: NavHostController,
    hasActiveThread: Boolean,
    chatState: ChatUiState
) {
    val palette = AppTheme.colors
    val threads = chatState.threads
    // Count of threads drawn, starting at 20. It is remembered across recompositions and handed to
    // LoadMoreThreadsCollector.
    val displayCount = remember { mutableStateOf(20) }
    val listState = rememberLazyListState()
    // An empty id means no delete is waiting for confirmation.
    val pendingDeleteId = remember { mutableStateOf("") }
    val pendingDeleteTitle = remember { mutableStateOf("") }
    // take returns the whole list when it is shorter, so 7 threads with a count of 20 draw all 7.
    val visible = threads.take(displayCount.value)

    // Keyed on threads as well, so a new thread list restarts the collector with that list instead
    // of an old one.
    LaunchedEffect(listState, threads) {
        snapshotFlow { listState.layoutInfo }.collect(LoadMoreThreadsCollector(displayCount, threads))
    }

    // Leaves settings or devices for the chat route, then closes the drawer.
    fun showChat() {
        // Because inclusive is false, chat itself stays on the back stack and only the screens
        // above it are removed.
        if (route != "chat") navController.popBackStack("chat", inclusive = false)
        // close suspends while the drawer animates, so it runs in a coroutine on the passed scope.
        scope.launch { drawerState.close() }
    }

    fun open(target: String) {
        // The route check skips navigating to the screen already shown; launchSingleTop stops a
        // second copy of the target being stacked on top of itself.
        if (route != target) navController.navigate(target) { launchSingleTop = true }
        scope.launch { drawerState.close() }
    }

    // Picking a thread always ends on the chat screen, even when it was picked from settings or
    // devices.
    val onSelectThread: (String) -> Unit = { id ->
        chatViewModel.selectThread(id)
        showChat()
    }

    ModalDrawerSheet(drawerContainerColor = palette.drawerSurface) {
        Text("BlackEagle AI", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
        // Without an active thread the screen already is a new chat, so the entry shows selected.
        NavigationDrawerItem(
            label = { Text("New chat") },
            selected = !hasActiveThread && route == "chat",
            onClick = {
                chatViewModel.createThread()
                showChat()
            },
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        // weight(1f) gives the list the height left over, so the Settings and Devices entries
        // below it stay in view.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // Rows are keyed by each visible thread's id. activeThreadId.orEmpty() passes an empty
            // id when no thread is active.
            items(
                count = visible.size,
                key = ThreadItemKeyLambda({ it.id }, visible),
                contentType = ThreadItemContentTypeLambda(NullContentTypeLambda, visible)
            ) { i ->
                ThreadItemContent(
                    visible,
                    chatState.activeThreadId.orEmpty(),
                    palette,
                    onSelectThread,
                    pendingDeleteId,
                    pendingDeleteTitle
                )(this, i)
            }
        }
        HorizontalDivider(color = palette.divider)
        NavigationDrawerItem(
            label = { Text("Settings") },
            selected = route == "settings",
            onClick = { open("settings") },
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        NavigationDrawerItem(
            label = { Text("Devices") },
            selected = route == "devices",
            onClick = { open("devices") },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }

    // The dialog exists only while a delete is waiting.
    if (pendingDeleteId.value.isNotEmpty()) {
        // Clearing both states closes the dialog, so a later delete starts with no old title.
        val dismiss = {
            pendingDeleteId.value = ""
            pendingDeleteTitle.value = ""
        }
        // Confirm reads the id before dismiss clears it; swapping the two calls would delete with
        // an empty id.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(onClick = {
                    chatViewModel.deleteThread(pendingDeleteId.value)
                    dismiss()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
            title = { Text("Delete chat?") },
            text = { Text("Delete \"${pendingDeleteTitle.value}\"?") }
        )
    }
}
