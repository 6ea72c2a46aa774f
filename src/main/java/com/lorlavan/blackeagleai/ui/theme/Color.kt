/*
 * Brand colors used as seeds for the fixed Material light and dark color schemes.
 */
package com.lorlavan.blackeagleai.ui.theme

import androidx.compose.ui.graphics.Color

val BlackEagleDark = Color(0xFF0D0F12)
val BlackEagleSurface = Color(0xFF161A1F)
val BlackEagleAccent = Color(0xFFE7B34A)
val BlackEagleMuted = Color(0xFF5A6270)
val BlackEagleLight = Color(0xFFF2F4F7)
