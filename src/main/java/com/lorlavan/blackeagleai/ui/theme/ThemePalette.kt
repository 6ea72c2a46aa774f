/*
 * Defines fixed dark and light app palettes and exposes the active one through a composition
 * local. ProvideAppPalette picks one by the dark flag and installs it for its content;
 * AppTheme.colors reads it back.
 */
package com.lorlavan.blackeagleai.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val DarkPalette = AppPalette(
    chatWindow = Color(0xFF0D0F12),
    cardSurface = Color(0xFF1F1F1F),
    drawerSurface = Color(0xFF1B1B1B),
    inputSurface = Color(0xFF2A2A2A),
    buttonSurface = Color(0xFF2D2D2D),
    activeRowSurface = Color(0xFF383838),
    badgeSurface = Color(0xFF242424),
    overlaySurface = Color(0xEE141414),
    toastSurface = Color(0xEE141414),
    divider = Color(0x1FFFFFFF),
    mutedText = Color(0xFF9CA3AF),
    accentAction = Color(0xFF2563EB),
    statusRunning = Color(0xFF93C5FD),
    statusSuccess = Color(0xFF86EFAC),
    statusError = Color(0xFFFCA5A5),
    statusNeutral = Color(0xFF9CA3AF),
)

/**
 * Shares the same accentAction value as the dark palette, so the action color is identical in both
 * modes.
 */
private val LightPalette = AppPalette(
    chatWindow = Color(0xFFFFFFFF),
    cardSurface = Color(0xFFF5F7FA),
    drawerSurface = Color(0xFFFAFAFA),
    inputSurface = Color(0xFFF1F3F5),
    buttonSurface = Color(0xFFD9DCE3),
    activeRowSurface = Color(0xFFD1D5DB),
    badgeSurface = Color(0xFFECEFF3),
    overlaySurface = Color(0x11000000),
    toastSurface = Color(0x11000000),
    divider = Color(0x1A000000),
    mutedText = Color(0xFF4B5563),
    accentAction = Color(0xFF2563EB),
    statusRunning = Color(0xFF2563EB),
    statusSuccess = Color(0xFF16A34A),
    statusError = Color(0xFFEF4444),
    statusNeutral = Color(0xFF4B5563),
)

/**
 * Because the local is static, changing the provided value recomposes the whole provided content
 * rather than only the readers. With no provider above, reads fall back to the dark palette.
 */
val LocalAppPalette = staticCompositionLocalOf { DarkPalette }

@Composable
fun ProvideAppPalette(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    val palette = if (darkTheme) DarkPalette else LightPalette
    CompositionLocalProvider(LocalAppPalette provides palette, content = content)
}
