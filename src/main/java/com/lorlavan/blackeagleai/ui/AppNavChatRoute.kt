/*
 * Renders the "chat" destination of AppNavGraph by handing the scaffold padding and the caller's
 * ChatViewModel unchanged to ChatScreen.
 */
package com.lorlavan.blackeagleai.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

import com.lorlavan.blackeagleai.ui.screens.ChatScreen
import com.lorlavan.blackeagleai.ui.viewmodel.ChatViewModel

@Composable
fun AnimatedContentScope.AppNavChatRoute(padding: PaddingValues, chatVm: ChatViewModel) {
    ChatScreen(padding, chatVm)
}
