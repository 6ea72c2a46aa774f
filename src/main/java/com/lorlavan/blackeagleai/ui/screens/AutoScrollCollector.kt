/*
 * Turns each true emission of a flow into a request to resume auto-scroll, unless auto-scroll is
 * suspended; false emissions change nothing.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class AutoScrollCollector(
    private val autoScrollSuspended: MutableState<Boolean>,
    private val autoScroll: MutableState<Boolean>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            if (!autoScrollSuspended.value) {
                autoScroll.value = true
            }
        }
    }
}
