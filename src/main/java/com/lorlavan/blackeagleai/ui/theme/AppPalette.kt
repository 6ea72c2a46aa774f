/*
 * Groups the app's own named colors for surfaces, text, dividers and run status, beyond what
 * Material's color scheme covers; one instance exists per light or dark mode.
 */
package com.lorlavan.blackeagleai.ui.theme

import androidx.compose.ui.graphics.Color

class AppPalette(
    val chatWindow: Color,
    val cardSurface: Color,
    val drawerSurface: Color,
    val inputSurface: Color,
    val buttonSurface: Color,
    val activeRowSurface: Color,
    val badgeSurface: Color,
    val overlaySurface: Color,
    val toastSurface: Color,
    val divider: Color,
    val mutedText: Color,
    val accentAction: Color,
    val statusRunning: Color,
    val statusSuccess: Color,
    val statusError: Color,
    val statusNeutral: Color,
)
