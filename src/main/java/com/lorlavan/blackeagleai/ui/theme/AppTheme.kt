/*
 * Gives composables read access to whichever palette the nearest provider supplies.
 */
package com.lorlavan.blackeagleai.ui.theme

import androidx.compose.runtime.Composable

object AppTheme {
    val colors: AppPalette
        @Composable get() = LocalAppPalette.current
}
