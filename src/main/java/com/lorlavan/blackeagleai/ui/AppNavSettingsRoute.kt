/*
 * Renders the "settings" destination of AppNavGraph, passing only the scaffold padding on to
 * SettingsScreen.
 */
package com.lorlavan.blackeagleai.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

import com.lorlavan.blackeagleai.ui.screens.SettingsScreen

@Composable
fun AnimatedContentScope.AppNavSettingsRoute(padding: PaddingValues) {
    SettingsScreen(padding)
}
