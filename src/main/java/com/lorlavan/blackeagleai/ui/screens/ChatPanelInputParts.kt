/*
 * Small stateless composables that ChatPanelInputContent draws: the add, send and stop icons, the
 * auto-plan label and the add-attachment menu items. The menu items only write the passed expanded
 * flag and launch the passed pickers. Their results go to the callbacks that ChatScreen registered
 * for those launchers.
 */
package com.lorlavan.blackeagleai.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The pieces that ChatPanelInputContent draws.

@Composable
internal fun addIcon() {
    Icon(Icons.Filled.Add, contentDescription = "Add attachment")
}

@Composable
internal fun sendIcon() {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
}

@Composable
internal fun stopIcon() {
    // Stop is drawn as a text badge with the theme colors inverted, onSurface behind
    // surface-colored text, so it reads as a filled control.
    Box(Modifier.background(MaterialTheme.colorScheme.onSurface, MaterialTheme.shapes.extraSmall).padding(horizontal = 3.dp)) {
        // maxLines = 1 keeps the 10sp label from wrapping inside the icon slot.
        Text("Stop", color = MaterialTheme.colorScheme.surface, fontSize = 10.sp, maxLines = 1)
    }
}

@Composable
internal fun chatTextButtonLabel(autoPlanEnabled: Boolean) {
    // Shows the current state of the flag: true gives Plan: on.
    Text(if (autoPlanEnabled) "Plan: on" else "Plan: off")
}

/**
 * Items of the add-attachment menu; each closes the menu and starts its picker.
 */
@Composable
internal fun chatDropdownMenuContent(
    filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    addMenuExpanded: MutableState<Boolean>,
) {
    DropdownMenuItem(text = { Text("File") }, onClick = {
        addMenuExpanded.value = false
        filePicker.launch(arrayOf("*/*"))
    })
    DropdownMenuItem(text = { Text("Photo") }, onClick = {
        addMenuExpanded.value = false
        photoPicker.launch("image/*")
    })
    // TakePicturePreview takes no input, hence null; the photo comes back as a Bitmap.
    DropdownMenuItem(text = { Text("Camera") }, onClick = {
        addMenuExpanded.value = false
        cameraLauncher.launch(null)
    })
}
