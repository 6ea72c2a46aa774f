/*
 * Maps three string routes to their screens inside a NavHost that starts on "chat". Every screen
 * gets the same padding, and only the chat route receives the ChatViewModel passed in by the
 * caller.
 */
package com.lorlavan.blackeagleai.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.lorlavan.blackeagleai.ui.viewmodel.ChatViewModel

@Composable
internal fun AppNavGraph(
    navController: NavHostController,
    chatVm: ChatViewModel,
    padding: PaddingValues
) {
    // These route strings must match the ones AppNavTopBar compares against; a renamed route there
    // gets a blank title and no navigation icon.
    NavHost(
        navController = navController,
        startDestination = "chat"
    ) {
        composable("chat") { AppNavChatRoute(padding, chatVm) }
        composable("settings") { AppNavSettingsRoute(padding) }
        composable("devices") { AppNavDevicesRoute(padding) }
    }
}
