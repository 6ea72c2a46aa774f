/*
 * Single activity that draws edge to edge and shows the AppNav navigation inside BlackEagleTheme.
 */
package com.lorlavan.blackeagleai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.lorlavan.blackeagleai.ui.AppNav
import com.lorlavan.blackeagleai.ui.theme.BlackEagleTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            BlackEagleTheme { AppNav() }
        }
    }
}
