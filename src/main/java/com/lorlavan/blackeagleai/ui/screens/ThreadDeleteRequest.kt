/*
 * When invoked, records the given thread's id and title into two shared states, marking that
 * thread as pending deletion.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.runtime.MutableState
import com.lorlavan.blackeagleai.data.model.UiThread

class ThreadDeleteRequest(
    private val pendingDeleteId: MutableState<String>,
    private val thread: UiThread,
    private val pendingDeleteTitle: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        pendingDeleteId.value = thread.id
        pendingDeleteTitle.value = thread.title
    }
}
