/*
 * Adapts a per-thread content-type function into an index-based one by looking the thread up in
 * items.
 */
package com.lorlavan.blackeagleai.ui.screens

import com.lorlavan.blackeagleai.data.model.UiThread

class ThreadItemContentTypeLambda(
    private val contentType: (UiThread) -> Any?,
    private val items: List<UiThread>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
