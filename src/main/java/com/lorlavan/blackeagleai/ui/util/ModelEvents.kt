package com.lorlavan.blackeagleai.ui.util

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * App-scoped event bus. Emits a signal whenever the models change
 * so long-lived ViewModels can refresh their model cache without polling.
 *
 * extraBufferCapacity = 1 so non-suspending callers can emit via tryEmit()
 * without blocking.
 */
object ModelEvents {
    private val _updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val updates: MutableSharedFlow<Unit> = _updates

    fun notifyUpdated() {
        // tryEmit returns false and drops the signal when the one-slot buffer is full, which is
        // acceptable for a refresh hint.
        _updates.tryEmit(Unit)
    }
}
