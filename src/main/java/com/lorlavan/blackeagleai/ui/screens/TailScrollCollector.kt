/*
 * Jumps the list to the tail item whenever a string is emitted, as long as auto-scroll is on and
 * there are messages; the emitted text itself is ignored.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.lorlavan.blackeagleai.data.model.UiMessage
import kotlinx.coroutines.flow.FlowCollector

class TailScrollCollector(
    private val autoScroll: MutableState<Boolean>,
    private val displayMessages: List<UiMessage>,
    private val tailIndex: Int,
    private val listState: LazyListState,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        if (!autoScroll.value || displayMessages.isEmpty()) {
            return
        }
        // A negative tail index falls back to the first item.
        val idx = if (tailIndex < 0) 0 else tailIndex
        listState.scrollToItem(idx)
    }
}
