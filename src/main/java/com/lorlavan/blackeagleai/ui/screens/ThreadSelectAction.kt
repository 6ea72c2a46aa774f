/*
 * When invoked, calls onSelectThread with the stored thread's id and takes no arguments itself.
 */
package com.lorlavan.blackeagleai.ui.screens

import com.lorlavan.blackeagleai.data.model.UiThread

class ThreadSelectAction(
    private val onSelectThread: (String) -> Unit,
    private val thread: UiThread,
) : () -> Unit {

    override fun invoke() {
        onSelectThread(thread.id)
    }
}
