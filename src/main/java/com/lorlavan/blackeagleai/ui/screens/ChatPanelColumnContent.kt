/*
 * Lays out the body of the chat panel. The upper part holds an optional plan card, then either an
 * empty state or a scrolling message list that ends with a status spinner. The lower part is an
 * input card with a file badge, the input controls and an error line. Every value and callback is
 * a constructor field, read while the class is invoked with the caller's ColumnScope. Touch drags
 * in the list write the shared autoScroll and autoScrollSuspended flags, which are also passed to
 * the input content, so the list and the input controls change the same two states. Any new touch
 * on the list hides the soft keyboard.
 */
package com.lorlavan.blackeagleai.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.lorlavan.blackeagleai.data.model.UiMessage
import com.lorlavan.blackeagleai.ui.state.ExportType
import com.lorlavan.blackeagleai.ui.state.PlanState
import com.lorlavan.blackeagleai.ui.state.StatusTask
import com.lorlavan.blackeagleai.ui.state.UploadedFileUi
import com.lorlavan.blackeagleai.ui.theme.AppPalette

/**
 * Every field is a val fixed at construction, so the screen shows changed plain values only
 * through an instance built with those values. The MutableState fields are different: writes made
 * here go into state objects that the caller also holds.
 */
internal class ChatPanelColumnContent(
    private val plan: PlanState?,
    private val palette: AppPalette,
    private val displayMessages: List<UiMessage>,
    private val isStreaming: Boolean,
    private val keyboardController: SoftwareKeyboardController?,
    private val listState: LazyListState,
    private val onExportRequest: (ExportType, String, String) -> Unit,
    private val onSaveExport: (ExportType, String, String) -> Unit,
    private val onInputChange: (String) -> Unit,
    private val showStatus: Boolean,
    private val isPlanning: Boolean,
    private val statusTasks: List<StatusTask>,
    private val runningTools: List<String>,
    private val onPlanConfirm: () -> Unit,
    private val onPlanCancel: () -> Unit,
    private val autoScroll: MutableState<Boolean>,
    private val autoScrollSuspended: MutableState<Boolean>,
    private val inputLocked: Boolean,
    private val uploadedFile: UploadedFileUi?,
    private val onClearFile: () -> Unit,
    private val error: String?,
    private val input: String,
    private val isBusy: Boolean,
    private val onStop: () -> Unit,
    private val onSend: () -> Unit,
    private val onToggleAutoPlan: () -> Unit,
    private val autoPlanEnabled: Boolean,
    private val addMenuExpanded: MutableState<Boolean>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>
) {
    // The invoke operator lets a built instance be called like a composable function, taking the
    // ColumnScope from the surrounding column.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            // The column fills its space and splits it. The thread column takes whatever height
            // the input card leaves, so the input card stays at the bottom.
            Column(Modifier.fillMaxSize()) {
                // Messages list and spinner - weight to fill available space
                Column(Modifier.weight(1f).padding(8.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    // Plan card at the top of the chat thread
                    if (plan != null && plan.steps.isNotEmpty()) {
                        // Keyed on plan.id, so the card stays expanded or collapsed across
                        // recompositions of the same plan. A plan with a new id starts collapsed
                        // again.
                        var planExpanded by remember(plan.id) { mutableStateOf(false) }

                        // Limit height and make scrollable
                        Box(
                            Modifier.fillMaxWidth()
                                .heightIn(max = 240.dp)
                                .verticalScroll(rememberScrollState()),
                        ) {
                            // Confirming first reports upward and then forces the card open, so
                            // the confirmed steps become visible. Cancelling leaves the expanded
                            // state as it is.
                            PlanPanel(
                                plan = plan,
                                isExpanded = planExpanded,
                                onToggleExpand = { planExpanded = !planExpanded },
                                onConfirm = {
                                    onPlanConfirm()
                                    planExpanded = true
                                },
                                onCancel = onPlanCancel,
                            )
                        }
                        // This divider appears only with the plan card and separates it from the
                        // messages below.
                        Divider(Modifier.padding(bottom = 8.dp), color = palette.divider)
                    }

                    // Show empty state if no chat messages
                    if (displayMessages.isEmpty()) {
                        // With no messages the LazyColumn is not composed at all, so the status
                        // spinner inside it is not shown either, even when showStatus is true.
                        EmptyState()
                    } else {
                        // weight(1f) lets the list fill the height left in the thread column below
                        // the plan card, and it scrolls within that space.
                        LazyColumn(
                            Modifier
                                .weight(1f)
                                .pointerInput(isStreaming) {
                                    awaitPointerEventScope {
                                        // The loop never returns on its own; it ends only when the
                                        // pointerInput coroutine is cancelled, which happens when
                                        // this list leaves composition or isStreaming changes, so
                                        // the restarted loop reads the current value.
                                        while (true) {
                                            // Main pass sees touch changes after the list's own
                                            // scroll handling, so isConsumed here reflects the
                                            // LazyColumn's scrolling, and the change is read
                                            // ignoring that consumption; a positive y means the
                                            // finger moved down, which scrolls the content toward
                                            // older messages.
                                            val event = awaitPointerEvent(PointerEventPass.Main)
                                            // The thresholds are in pixels and apply to the move
                                            // within one event, not to a whole drag. For example,
                                            // a consumed touch move of y = 8 turns auto-scroll
                                            // off. A move of y = -30 changes nothing, and a move
                                            // of y = -60 turns it back on only when not streaming.
                                            // Mouse and stylus events are ignored.
                                            event.changes.forEach { change ->
                                                if (change.type == PointerType.Touch) {
                                                    // Disable auto-scroll when the user scrolls up
                                                    if (change.positionChangeIgnoreConsumed().y > 5f && change.isConsumed) {
                                                        // Both flags are set together, so the suspended flag
                                                        // records that auto-scroll was stopped by the user's
                                                        // own drag.
                                                        autoScroll.value = false
                                                        autoScrollSuspended.value = true
                                                    }
                                                    // Re-enable auto-scroll when the user scrolls down while not streaming
                                                    else if (change.positionChangeIgnoreConsumed().y < -50f && change.isConsumed && !isStreaming) {
                                                        // isStreaming here is the key value from the last
                                                        // restart. During a stream, upward swipes never
                                                        // resume auto-scroll, and only downward drags can
                                                        // change the flags.
                                                        autoScrollSuspended.value = false
                                                        autoScroll.value = true
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                .pointerInput(Unit) {
                                    // Each new gesture waits for its first down in the Initial
                                    // pass, before the list and the bubbles see it. awaitFirstDown
                                    // does not consume the down, so scrolling and taps on bubbles
                                    // still work. A null controller skips the hide.
                                    awaitEachGesture {
                                        awaitFirstDown(pass = PointerEventPass.Initial)
                                        keyboardController?.hide()
                                    }
                                },
                            state = listState,
                            contentPadding = PaddingValues(bottom = 32.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            userScrollEnabled = true,
                        ) {
                            // Show chat messages
                            items(displayMessages) { msg ->
                                MessageBubble(
                                    msg = msg,
                                    onExport = onExportRequest,
                                    onSaveExport = onSaveExport,
                                    fillInput = onInputChange,
                                    inputLocked = inputLocked,
                                )
                            }

                            // The spinner is placed after the last message, so it scrolls with the
                            // thread as the final entry.
                            if (showStatus) {
                                // A one-element list gives exactly one extra lazy item for the
                                // spinner.
                                items(listOf(Unit)) {
                                    // Tool execution is switched off here, so the spinner shows
                                    // only the planning or executing state, the tasks and the
                                    // running tools.
                                    AssistantTurnSpinner(
                                        isPlanning = isPlanning,
                                        isExecuting = isStreaming,
                                        tasks = statusTasks,
                                        runningTools = runningTools,
                                        showToolExecution = false,
                                    )
                                }
                            }
                        }
                    }
                }

                // Input card
                Column(Modifier.padding(6.dp)) {
                    // Uploaded file badge
                    if (uploadedFile != null) {
                        // The badge and its 6.dp spacer appear only while a file is attached, and
                        // they push the input box down by their height.
                        UploadedFileBadge(
                            file = uploadedFile,
                            onClear = onClearFile,
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                    // imePadding raises the input box above the soft keyboard. The background is
                    // drawn before the inner padding, so the surface color reaches the box's
                    // edges.
                    Box(Modifier
                        .fillMaxWidth()
                        .imePadding()
                        .background(palette.inputSurface, MaterialTheme.shapes.large)
                        .padding(horizontal = 2.dp, vertical = 2.dp)) {
                        // Disable the minimum touch-target size inside the input box.
                        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                            // The same autoScroll and autoScrollSuspended states are passed on, so
                            // the input controls and the list's drag handler read and write one
                            // shared pair of flags.
                            ChatPanelInputContent(
                                input = input,
                                onInputChange = onInputChange,
                                inputLocked = inputLocked,
                                palette = palette,
                                isBusy = isBusy,
                                onStop = onStop,
                                onSend = onSend,
                                onToggleAutoPlan = onToggleAutoPlan,
                                autoPlanEnabled = autoPlanEnabled,
                                addMenuExpanded = addMenuExpanded,
                                filePicker = filePicker,
                                photoPicker = photoPicker,
                                cameraLauncher = cameraLauncher,
                                autoScroll = autoScroll,
                                autoScrollSuspended = autoScrollSuspended,
                            )
                        }
                    }

                    // Error display, except for the missing chat model message
                    if (error != null && error.isNotBlank() && error != "No chat model configured") {
                        // Only non-null, non-blank errors are shown, and one exact string is left
                        // out. The comparison is exact and case-sensitive, so "No chat model
                        // configured." with a trailing period would still be displayed.
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
