/*
 * Raises the shown thread count by 20, capped at the list size, each time a layout emitted to it
 * reaches the last item.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableState
import com.lorlavan.blackeagleai.data.model.UiThread
import kotlinx.coroutines.flow.FlowCollector

class LoadMoreThreadsCollector(
    private val displayCount: MutableState<Int>,
    private val threads: List<UiThread>,
) : FlowCollector<LazyListLayoutInfo> {

    // Shows 20 more threads once the last list item is visible.
    override suspend fun emit(value: LazyListLayoutInfo) {
        val lastIndex = value.totalItemsCount - 1
        val last = value.visibleItemsInfo.lastOrNull()?.index ?: 0
        // An empty list gives a lastIndex of -1, which also passes this check; for example, a
        // count of 40 with 45 threads becomes 45.
        if (last >= lastIndex && displayCount.value < threads.size) {
            displayCount.value = (displayCount.value + 20).coerceAtMost(threads.size)
        }
    }
}
