/*
 * Picks a Material color scheme, wraps content in MaterialTheme with the app typography, then
 * provides the matching app palette inside it. A single dark flag drives both the scheme and the
 * palette.
 */
package com.lorlavan.blackeagleai.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = BlackEagleAccent,
    secondary = BlackEagleMuted,
    tertiary = BlackEagleLight,
    background = BlackEagleDark,
    surface = BlackEagleSurface,
)

private val LightColorScheme = lightColorScheme(
    primary = BlackEagleAccent,
    secondary = BlackEagleMuted,
    tertiary = BlackEagleDark,
)

@Composable
fun BlackEagleTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    // On Android 12 and later with dynamicColor set, the system-derived scheme is used and the
    // fixed brand schemes are skipped; otherwise darkTheme picks one.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
    ) {
        // The palette follows darkTheme, not the chosen scheme, so dynamic colors never alter it.
        ProvideAppPalette(darkTheme) {
            content()
        }
    }
}
