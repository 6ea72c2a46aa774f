/*
 * Stops auto-scroll as soon as the user starts a drag, while drag movement, drag end and drag
 * cancel change no state.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectDragAutoScrollPause(
    autoScroll: MutableState<Boolean>,
    isStreaming: Boolean,
    autoScrollSuspended: MutableState<Boolean>,
) {
    detectDragGestures(
        onDragStart = {
            autoScroll.value = false
            if (isStreaming) {
                // Suspended stays set after the drag ends, so AutoScrollCollector will not turn
                // auto-scroll back on.
                autoScrollSuspended.value = true
            }
        },
        onDragEnd = {},
        onDragCancel = {},
        onDrag = { _, _ -> },
    )
}
