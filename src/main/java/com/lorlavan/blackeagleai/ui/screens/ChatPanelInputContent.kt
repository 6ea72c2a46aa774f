/*
 * Renders the chat panel's input area: a multi-line text field with a placeholder, then a toolbar
 * with an attachment menu, an auto-plan toggle and one action button that is either send or stop.
 * The caller owns all state; this composable reads the text and flags, and writes only through the
 * callbacks and the passed MutableState holders for menu expansion and auto-scroll. Both send and
 * stop turn auto-scroll back on and clear its suspension before calling back. The attachment menu
 * hands the three launchers and the expansion holder to chatDropdownMenuContent.
 */
package com.lorlavan.blackeagleai.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlavan.blackeagleai.ui.theme.AppPalette

/**
 * The caller must pass the same MutableState holders across recompositions. The click lambdas
 * write to these holders directly, so changes show up wherever else the holders are read.
 */
@Composable
internal fun ChatPanelInputContent(
    input: String,
    onInputChange: (String) -> Unit,
    inputLocked: Boolean,
    palette: AppPalette,
    isBusy: Boolean,
    onStop: () -> Unit,
    onSend: () -> Unit,
    onToggleAutoPlan: () -> Unit,
    autoPlanEnabled: Boolean,
    addMenuExpanded: MutableState<Boolean>,
    filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    autoScroll: MutableState<Boolean>,
    autoScrollSuspended: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 8.dp)
        ) {
            // With enabled tied to inputLocked, the field rejects typing and focus while locked.
            // With singleLine false and maxLines 4, the field grows to four lines and then scrolls
            // inside itself.
            BasicTextField(
                value = input,
                onValueChange = onInputChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !inputLocked,
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    letterSpacing = 0.5.sp
                ),
                singleLine = false,
                maxLines = 4,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.onSurface)
            )
            // The placeholder sits in the same Box, stacked at the field's top start, and is only
            // drawn while the input is blank. Because isBlank is used, input such as "   " still
            // shows the placeholder over the spaces.
            if (input.isBlank()) {
                Text(text = "Type a message", color = palette.mutedText)
            }
        }

        // SpaceBetween pushes the left group, the add menu and the toggle, to the start and the
        // send or stop button to the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier) {
                    // The lambda is keyed on inputLocked, so the check always sees the current
                    // value.
                    IconButton(
                        onClick = remember(inputLocked) {
                            {
                                // This button is not disabled when locked, so this check alone
                                // keeps the menu from opening. A menu that is already open stays
                                // open if the lock turns on later.
                                if (!inputLocked) {
                                    addMenuExpanded.value = true
                                }
                            }
                        },
                        modifier = Modifier
                            .size(44.dp)
                            .padding(horizontal = 6.dp)
                    ) {
                        addIcon()
                    }
                    // Visibility comes entirely from the shared addMenuExpanded holder. Tapping
                    // outside or pressing back sets it to false.
                    DropdownMenu(
                        expanded = addMenuExpanded.value,
                        onDismissRequest = { addMenuExpanded.value = false }
                    ) {
                        // The menu content receives the same expansion holder, so it can change
                        // the menu's state.
                        chatDropdownMenuContent(
                            filePicker = filePicker,
                            photoPicker = photoPicker,
                            cameraLauncher = cameraLauncher,
                            addMenuExpanded = addMenuExpanded
                        )
                    }
                }

                // The toggle is guarded twice, by enabled and by the check inside the click; the
                // click lambda is keyed on inputLocked too, so both see the current value.
                TextButton(
                    onClick = remember(onToggleAutoPlan, inputLocked) {
                        {
                            if (!inputLocked) {
                                onToggleAutoPlan()
                            }
                        }
                    },
                    enabled = !inputLocked,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (autoPlanEnabled) palette.accentAction else palette.mutedText
                    )
                ) {
                    // The label gets the same flag that picks the content color. That color is the
                    // accent when auto-plan is on and muted text when it is off.
                    chatTextButtonLabel(autoPlanEnabled = autoPlanEnabled)
                }
            }

            // Only one action button is composed at a time: stop while busy, and send otherwise.
            if (isBusy) {
                IconButton(
                    onClick = remember(onStop) {
                        {
                            // Auto-scroll is reset before onStop, so the list follows output again
                            // even if the user had scrolled away.
                            autoScroll.value = true
                            autoScrollSuspended.value = false
                            onStop()
                        }
                    },
                    modifier = Modifier
                        .size(44.dp)
                        .padding(horizontal = 6.dp)
                ) {
                    stopIcon()
                }
            } else {
                IconButton(
                    onClick = remember(isBusy, onSend) {
                        {
                            autoScroll.value = true
                            autoScrollSuspended.value = false
                            // This branch is only composed while isBusy is false, and the lambda
                            // is keyed on isBusy, so this check sees false here. Auto-scroll is
                            // still reset before the check, and the send is not gated by
                            // inputLocked or by blank input.
                            if (!isBusy) {
                                onSend()
                            }
                        }
                    },
                    modifier = Modifier
                        .size(44.dp)
                        .padding(horizontal = 6.dp)
                ) {
                    sendIcon()
                }
            }
        }
    }
}
