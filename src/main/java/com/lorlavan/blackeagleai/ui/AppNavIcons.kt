/*
 * Holds the composables drawn for the menu and back navigation icons. Because both are vars, any
 * code that reassigns one changes the icon for every later read.
 */
package com.lorlavan.blackeagleai.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AppNavIcons {

  internal var menuIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Menu,
      contentDescription = "Menu",
    )
  }

  internal var backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.ArrowBack,
      contentDescription = "Back",
    )
  }
}
